/*
 * Shows a menu of five cards, each opening its own assignment screen. onCreate sets the layout,
 * looks up each card by id and attaches a click listener. Each listener starts the matching
 * activity with an explicit Intent that carries no extras. This activity is not finished, so Back
 * returns to the menu.
 */
package com.dralezo.timeaccess;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;

public class EZAssign extends AppCompatActivity {
    /**
     * These fields are assigned only in onCreate, after setContentView; looking them up before the
     * layout is set would give null.
     */
    MaterialCardView btnAssignCPH, btnAssignDep,btnAssignLoc, btnAssignShift, btnAssignBackDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ezassign);


        btnAssignCPH = findViewById(R.id.btnAssignCph);
        btnAssignDep = findViewById(R.id.btnAssignDep);
        btnAssignLoc = findViewById(R.id.btnAssignLoc);
        btnAssignShift = findViewById(R.id.btnAssignShift);
        btnAssignBackDate = findViewById(R.id.btnAssignBackDate);

        // Each listener captures EZAssign.this as the Intent's context, since inside the anonymous
        // class "this" is the listener.
        btnAssignShift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EZAssign.this, AssignShiftActivity.class);
                startActivity(intent);
            }
        });
        btnAssignBackDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EZAssign.this, AssignBackDatePunchActivity.class);
                startActivity(intent);
            }
        });
        btnAssignCPH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EZAssign.this, AssignCphActivity.class);
                startActivity(intent);
            }
        });
        btnAssignLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EZAssign.this, AssignLocActivity.class);
                startActivity(intent);
            }
        });
        btnAssignDep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EZAssign.this, AssignDepActivity.class);
                startActivity(intent);
            }
        });
    }
}
