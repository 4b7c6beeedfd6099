/*
 * A form for assigning a task to a user. The user id comes back from RegisteredUsersActivity, the
 * deadline from a date picker, and the details are typed in. Submitting checks the three fields
 * with validate, then posts user_id, deadline, details and today's date as assigned_on, using the
 * stored Bearer token and email. A 200 reply closes the screen with a toast.
 */
package com.dralezo.timeaccess;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;

public class TaskApply extends AppCompatActivity {
    EditText etuserid, ettaskdetail;
    OkHttpClient okHttpClient;
    Button etdate;
    MaterialCardView btnAssignTask;
    Button btnAssignUser;
    private static final String TAG = "TaskApply";
    boolean userSet = false;
    Gson gson = new Gson();
    private DateFormat format;
    private SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    EditText etusername, etuserdep;
    NetworkController networkController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_apply);

        editor = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE).edit();
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

        etuserid = findViewById(R.id.etuserid);
        ettaskdetail = findViewById(R.id.taskdetail);
        etdate = findViewById(R.id.date);
        btnAssignTask = findViewById(R.id.buttonTask);
        btnAssignUser = findViewById(R.id.btnAssignUser);

        // mDateSetListener is read only when the button is clicked. Assigning it further down in
        // onCreate is therefore enough for the dialog to receive it.
        etdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH); // Note: zero based!
                int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                // Create the DatePickerDialog instance

                final DatePickerDialog dialog = new DatePickerDialog(
                        TaskApply.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        mDateSetListener, year, month, dayOfMonth);
                // Clears the window background so only the Holo dialog body is drawn.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        });

        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // The picker's month is zero-based, so 1 is added. Parts are not zero-padded, so
                // the ninth of January reads 9/1/<year>, while assigned_on uses the padded
                // dd/MM/yyyy form.
                String date = dayOfMonth + "/" + (month+1) + "/" + year;
                Log.i("Date", "" + date);
                etdate.setText(date);
            }
        };

        btnAssignUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Request code 99 ties the result back to onActivityResult. The "res" extra is
                // passed with the value true.
                Intent i = new Intent(TaskApply.this, RegisteredUsersActivity.class);
                i.putExtra("res", true);
                startActivityForResult(i, 99);
            }
        });

        btnAssignTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(validate()) {
                    JsonObject post = new JsonObject();
                    // Every field is sent as a JSON string, the user id included.
                    post.add("user_id", new JsonPrimitive(etuserid.getText().toString()));
                    post.add("deadline", new JsonPrimitive(etdate.getText().toString()));
                    post.add("details", new JsonPrimitive(ettaskdetail.getText().toString()));

                    // Formats the device's current day with the default locale.
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    Date currentTime = new Date();

                    post.add("assigned_on", new JsonPrimitive(dateFormat.format(currentTime)));

                    networkController.post_task("Bearer " + prefs.getString("token", null), prefs.getString("email", null), post).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {

                            // Only a 200 reply closes the form. Other codes leave it open with no
                            // message, and network failures leave it open with one.
                            if(response.code() == 200){
                                Toast.makeText(TaskApply.this, "Task assigned", Toast.LENGTH_SHORT).show();
                                finish();
                            }

                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Toast.makeText(TaskApply.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
                else{
                    Toast.makeText(TaskApply.this, "Please fill in all the details", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Only the user picker's result is handled. On RESULT_OK the "ruser" extra fills the id
        // field. Any other result, such as backing out, leaves the field unchanged and shows a
        // toast.
        if(requestCode == 99){
            if (resultCode == Activity.RESULT_OK){
                userSet = true;
                etuserid.setText(data.getStringExtra("ruser"));
            }
            else{
                Toast.makeText(this, "Back key pressed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rejects the form when the id or details are empty, or when the date button's text,
     * lowercased, is still "task deadline", which is taken to mean no date was picked. Text made
     * only of spaces passes.
     */
    private Boolean validate(){
        if(etuserid.getText().toString().equals("") || etdate.getText().toString().toLowerCase().equals("task deadline") || ettaskdetail.getText().toString().equals(""))
            return false;
        return true;
    }

}
