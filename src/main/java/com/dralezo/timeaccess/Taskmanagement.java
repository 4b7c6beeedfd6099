/*
 * A menu screen with two buttons, one opening TaskApply to assign a task and one opening
 * Taskstats, each as a new activity on top of this one.
 */
package com.dralezo.timeaccess;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class Taskmanagement extends AppCompatActivity {
    Button taskapply;
    Button taskStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taskmanagement);
        taskapply=findViewById(R.id.taskassign);
        taskStatus=findViewById(R.id.taskstatus);





        // Neither launch passes extras or waits for a result, so this screen keeps no state
        // between the two.
        taskapply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(Taskmanagement.this, TaskApply.class);
                startActivity(intent);
            }
        });

        taskStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(Taskmanagement.this, Taskstats.class);
                startActivity(intent);
            }
        });
    }
}
