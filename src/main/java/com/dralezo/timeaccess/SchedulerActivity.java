/*
 * Lets the user view and edit a mail schedule. On start it fetches the stored schedule from the
 * server and fills a switch, a time picker, seven day tiles and four file checkboxes; Save posts
 * the edited values back. The shared state is the days and files 0/1 arrays and the time string,
 * which hold what Save will send, and widget listeners keep them in step with the screen. The time
 * travels as Asia/Kolkata "HH:mm": loading converts it to the device zone for the picker, and each
 * picker change converts it back. The fetch answers only after onCreate returns, so the listeners
 * registered later in onCreate are already active and fire when the load sets the widgets.
 */
package com.dralezo.timeaccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.libRG.CustomTextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen activity. All widget wiring and network calls happen in onCreate, and the fields below
 * carry state between those listeners and callbacks.
 */
public class SchedulerActivity extends AppCompatActivity {

    CustomTimePicker timePicker;
    CheckBox chkbxMain;
    Button btnSave;
    CheckBox chkbxNormal, chkbxLogs, chkbxAbsent, chkbxManual;
    CustomTextView monday, tues, wed, thur, fri, sat, sun;
    /**
     * One 0/1 flag per weekday, index 0 Monday through 6 Sunday. This is the order the load loop
     * reads dmailarr and the order Save sends it.
     */
    int[] days = {0, 0, 0, 0, 0, 0, 0};
    /**
     * One 0/1 flag per file choice: index 0 normal, 1 logs, 2 absent, 3 manual. Only the checkbox
     * listeners write 1 here, so the load fills it indirectly by checking the boxes.
     */
    int[] files = {0, 0, 0, 0};
    ViewGroup viewGroup;
    private SharedPreferences prefs;
    String time = "00:00"; // the off value: loading dmail false or a failed load fires no listener to set it
    NetworkController networkController;
    /**
     * Last schedule parsed from a 200 reply; null until one arrives.
     */
    Schedule schedule;


    /**
     * Builds the screen in its off state, starts the schedule fetch, then registers every
     * listener. This order works because the fetch callback runs on the main thread and cannot run
     * until this method has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);

        prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);

        timePicker = findViewById(R.id.timePicker1);

        chkbxMain = findViewById(R.id.checkBoxMain);
        // The main checkbox listener is not registered yet, so these calls start the off state
        // without firing it.
        timePicker.setVisibility(View.GONE);
        chkbxMain.setChecked(false);

        btnSave = findViewById(R.id.btnSave);

        monday = findViewById(R.id.monday);
        tues = findViewById(R.id.tuesday);
        wed = findViewById(R.id.wed);
        thur = findViewById(R.id.thurs);
        fri = findViewById(R.id.friday);
        sat = findViewById(R.id.sat);
        sun = findViewById(R.id.sun);

        chkbxManual = findViewById(R.id.chkbxManual);
        chkbxAbsent = findViewById(R.id.chkbxAbsent);
        chkbxNormal = findViewById(R.id.chkbxNormal);
        chkbxLogs = findViewById(R.id.chkbxLogs);

        monday.setBackgroundColor(getResources().getColor(R.color.disable));
        tues.setBackgroundColor(getResources().getColor(R.color.disable));
        wed.setBackgroundColor(getResources().getColor(R.color.disable));
        thur.setBackgroundColor(getResources().getColor(R.color.disable));
        fri.setBackgroundColor(getResources().getColor(R.color.disable));
        sat.setBackgroundColor(getResources().getColor(R.color.disable));
        sun.setBackgroundColor(getResources().getColor(R.color.disable));

        // File choices stay disabled until the main checkbox is turned on.
        chkbxLogs.setEnabled(false);
        chkbxNormal.setEnabled(false);
        chkbxAbsent.setEnabled(false);
        chkbxManual.setEnabled(false);


        // One client created here serves both the load and the save request.
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

        // Both requests send the stored token as a Bearer header plus the stored email; with no
        // token saved the header reads "Bearer null".
        Call<JsonObject> scheduleInfo = networkController.getSchedule("Bearer " + prefs.getString("token", null), prefs.getString("email", null));
        scheduleInfo.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Log.d("TAG", "onResponse: " + response.code());

                // Only status 200 fills the form; any other status leaves it in the off state.
                if (response.code() == 200) {

                    Log.d("TAG", "onResponse: " + String.valueOf(response.body()));
                    Gson gson = new Gson();

                    // Expects the body to hold a "data" JSON object, which Gson maps onto
                    // Schedule.
                    schedule = gson.fromJson(response.body().get("data").getAsJsonObject(), Schedule.class);
                    // When dmail is true, this change fires the main checkbox listener. That
                    // listener shows the picker, enables the file boxes, installs the day click
                    // handlers and sets time to the current Asia/Kolkata time; the lines below
                    // then overwrite time and the picker. When dmail is false the box is already
                    // unchecked, so nothing fires.
                    chkbxMain.setChecked(schedule.getDmail());

                    if (schedule.getDmail()) {
                        // dtime is expected as Asia/Kolkata "H:mm" and is split on the colon into
                        // hour and minute.
                        time = schedule.getDtime();
                        // The calendar is built in the device zone, but its zone is switched to
                        // Asia/Kolkata before any add() recomputes the instant. The hour and
                        // minute are therefore taken as Asia/Kolkata clock time on today's date.
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.split(":")[0]));
                        calendar1.set(Calendar.MINUTE, Integer.parseInt(time.split(":")[1]));

                        TimeZone indian = TimeZone.getTimeZone("Asia/Kolkata");
                        TimeZone mobile = TimeZone.getDefault();

                        calendar1.setTimeZone(indian);

                        // Subtracting the Asia/Kolkata offset and adding the device offset shifts
                        // the instant by (device − Asia/Kolkata), so read back in Asia/Kolkata the
                        // fields give device clock time. Example: dtime 09:00 on a UTC+01:00
                        // device shifts by 1h − 5h30 = −4h30, giving 04:30.
                        calendar1.add(Calendar.MILLISECOND, (indian.getRawOffset()) * -1);

                        // Asia/Kolkata observes no daylight time, so in practice only the
                        // device-zone branch below adds an hour, and only when the shifted instant
                        // falls in daylight time.
                        if (indian.inDaylightTime(calendar1.getTime())) {
                            calendar1.add(Calendar.MILLISECOND, calendar1.getTimeZone().getDSTSavings() * -1);
                        }

                        calendar1.add(Calendar.MILLISECOND, mobile.getRawOffset());

                        if (mobile.inDaylightTime(calendar1.getTime())) {
                            calendar1.add(Calendar.MILLISECOND, mobile.getDSTSavings());
                        }

                        // The picker shows the converted device time, while time holds the
                        // Asia/Kolkata string that Save sends.
                        timePicker.setCurrentHour(calendar1.get(Calendar.HOUR_OF_DAY));
                        timePicker.setCurrentMinute(calendar1.get(Calendar.MINUTE));

                        // Entries 0 to 6 map to Monday through Sunday. A 1 marks the day in days
                        // and colours its tile; anything else only greys the tile, so days keeps
                        // its starting 0. Entries past index 6 are ignored, and missing ones leave
                        // their day at 0.
                        for (int i = 0; i < schedule.getDmailarr().size(); i++) {
                            if (i == 0)
                                if (schedule.getDmailarr().get(i) == 1) {
                                    days[i] = 1;
                                    monday.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                } else
                                    monday.setBackgroundColor(getResources().getColor(R.color.disable));
                            if (i == 1)
                                if (schedule.getDmailarr().get(i) == 1) {
                                    days[i] = 1;
                                    tues.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                } else
                                    tues.setBackgroundColor(getResources().getColor(R.color.disable));

                            if (i == 2)
                                if (schedule.getDmailarr().get(i) == 1) {
                                    days[i] = 1;

                                    wed.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                } else
                                    wed.setBackgroundColor(getResources().getColor(R.color.disable));

                            if (i == 3)
                                if (schedule.getDmailarr().get(i) == 1) {
                                    days[i] = 1;

                                    thur.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                } else
                                    thur.setBackgroundColor(getResources().getColor(R.color.disable));

                            if (i == 4)
                                if (schedule.getDmailarr().get(i) == 1) {
                                    days[i] = 1;

                                    fri.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                } else
                                    fri.setBackgroundColor(getResources().getColor(R.color.disable));
                            if (i == 5)
                                if (schedule.getDmailarr().get(i) == 1) {
                                    days[i] = 1;
                                    sat.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                } else
                                    sat.setBackgroundColor(getResources().getColor(R.color.disable));


                            if (i == 6)
                                if (schedule.getDmailarr().get(i) == 1) {
                                    days[i] = 1;
                                    sun.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                } else
                                    sun.setBackgroundColor(getResources().getColor(R.color.disable));
                        }

                        // Each setChecked here fires that box's listener, registered later in
                        // onCreate, and that listener copies the state into files. Entries past
                        // index 3 are ignored.
                        for (int i = 0; i < schedule.getDfile_select().size(); i++) {
                            if (i == 0)
                                if (schedule.getDfile_select().get(i) == 1)
                                    chkbxNormal.setChecked(true);
                                else
                                    chkbxNormal.setChecked(false);
                            if (i == 1)
                                if (schedule.getDfile_select().get(i) == 1)
                                    chkbxLogs.setChecked(true);
                                else
                                    chkbxLogs.setChecked(false);
                            if (i == 2)
                                if (schedule.getDfile_select().get(i) == 1)
                                    chkbxAbsent.setChecked(true);
                                else
                                    chkbxAbsent.setChecked(false);
                            if (i == 3)
                                if (schedule.getDfile_select().get(i) == 1)
                                    chkbxManual.setChecked(true);
                                else
                                    chkbxManual.setChecked(false);
                        }
                    }
                } else {
                    // The stored schedule is unknown, so a Save must not overwrite it.
                    btnSave.setEnabled(false);
                    Toast.makeText(SchedulerActivity.this, "Fail", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("TAG", "onFailure: " + t.getLocalizedMessage());
                // As with a non-200 reply, Save is disabled, and no code in this activity enables
                // it again.
                btnSave.setEnabled(false);
                Toast.makeText(SchedulerActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });


        // Turning the main box on enables editing. Turning it off resets the form, the arrays and
        // time to the off state that Save sends.
        chkbxMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    timePicker.setVisibility(View.VISIBLE);
                    // Until the picker fires onTimeChanged, time holds the current time, which the
                    // picker shows in the device zone, as Asia/Kolkata "HH:mm".
                    Date currentTime = new Date();
                    DateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                    System.out.println(dateFormat.format(currentTime));

                    time = dateFormat.format(currentTime);

                    Log.d("TAG", "onCreatee: " + time);

                    // File boxes become tickable only while a schedule is enabled.
                    chkbxLogs.setEnabled(true);
                    chkbxNormal.setEnabled(true);
                    chkbxAbsent.setEnabled(true);
                    chkbxManual.setEnabled(true);
                    // Day handlers exist only while the box is on. Each click flips that day's
                    // flag between 0 and 1 and recolours the tile to match, so days and the tile
                    // colours stay in step.
                    monday.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (days[0] == 1) {
                                days[0] = 0;
                                monday.setBackgroundColor(getResources().getColor(R.color.disable));
                            } else {
                                days[0] = 1;
                                monday.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                            }
                        }
                    });

                    tues.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (days[1] == 1) {
                                days[1] = 0;
                                tues.setBackgroundColor(getResources().getColor(R.color.disable));
                            } else {
                                days[1] = 1;
                                tues.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                            }
                        }
                    });

                    wed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (days[2] == 1) {
                                days[2] = 0;
                                wed.setBackgroundColor(getResources().getColor(R.color.disable));
                            } else {
                                days[2] = 1;
                                wed.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                            }
                        }
                    });

                    thur.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (days[3] == 1) {
                                days[3] = 0;
                                thur.setBackgroundColor(getResources().getColor(R.color.disable));
                            } else {
                                days[3] = 1;
                                thur.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                            }
                        }
                    });

                    fri.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (days[4] == 1) {
                                days[4] = 0;
                                fri.setBackgroundColor(getResources().getColor(R.color.disable));
                            } else {
                                days[4] = 1;
                                fri.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                            }
                        }
                    });

                    sat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (days[5] == 1) {
                                days[5] = 0;
                                sat.setBackgroundColor(getResources().getColor(R.color.disable));
                            } else {
                                days[5] = 1;
                                sat.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                            }
                        }
                    });

                    sun.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (days[6] == 1) {
                                days[6] = 0;
                                sun.setBackgroundColor(getResources().getColor(R.color.disable));
                            } else {
                                days[6] = 1;
                                sun.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                            }
                        }
                    });
                } else {
                    // Hiding and disabling mirror the initial state.
                    timePicker.setVisibility(View.GONE);
                    chkbxLogs.setEnabled(false);
                    chkbxNormal.setEnabled(false);
                    chkbxAbsent.setEnabled(false);
                    chkbxManual.setEnabled(false);
                    // Removing the day handlers makes the greyed tiles unclickable while the box
                    // is off.
                    monday.setOnClickListener(null);
                    tues.setOnClickListener(null);
                    wed.setOnClickListener(null);
                    thur.setOnClickListener(null);
                    fri.setOnClickListener(null);
                    sat.setOnClickListener(null);
                    sun.setOnClickListener(null);
                    monday.setBackgroundColor(getResources().getColor(R.color.disable));
                    tues.setBackgroundColor(getResources().getColor(R.color.disable));
                    wed.setBackgroundColor(getResources().getColor(R.color.disable));
                    thur.setBackgroundColor(getResources().getColor(R.color.disable));
                    fri.setBackgroundColor(getResources().getColor(R.color.disable));
                    sat.setBackgroundColor(getResources().getColor(R.color.disable));
                    sun.setBackgroundColor(getResources().getColor(R.color.disable));
                    // Unchecking fires each file listener, which already zeroes its files entry
                    // before the loop below.
                    chkbxNormal.setChecked(false);
                    chkbxLogs.setChecked(false);
                    chkbxAbsent.setChecked(false);
                    chkbxManual.setChecked(false);
                    for (int i = 0; i < days.length; i++) {
                        days[i] = 0;
                    }
                    for (int i = 0; i < files.length; i++) {
                        files[i] = 0;
                    }
                    // The off state sends "00:00" as dtime with all-zero arrays.
                    time = "00:00";
                }

            }
        });


        // Assumes the picker's first child is a LinearLayout holding at least five views; a
        // different picker layout would make the cast or the lookup fail.
        viewGroup = timePicker;
        LinearLayout layout = (LinearLayout) viewGroup.getChildAt(0);
        View amPm = layout.getChildAt(4);
        amPm.setVisibility(View.GONE); // hide the fifth view of the picker's first row

        // Converts each picker change from device clock time back to Asia/Kolkata and stores it as
        // the time Save will send.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {

                TimeZone mobile = TimeZone.getDefault();
                TimeZone indian = TimeZone.getTimeZone("Asia/Kolkata");

                // Here the zone is set before the fields, so hour and minute are read as device
                // clock time on today's date.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(mobile);
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                // The net shift is (Asia/Kolkata − device), read back in the device zone, which
                // reverses the load conversion. Example: 04:30 on a UTC+01:00 device shifts by
                // 5h30 − 1h = +4h30, giving 09:00.
                calendar.add(Calendar.MILLISECOND, (mobile.getRawOffset()) * -1);

                // A device zone in daylight time has a larger total offset, so its saving is
                // removed as well.
                if (mobile.inDaylightTime(calendar.getTime())) {
                    calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getDSTSavings() * -1);
                }

                calendar.add(Calendar.MILLISECOND, indian.getRawOffset());

                if (indian.inDaylightTime(calendar.getTime())) {
                    calendar.add(Calendar.MILLISECOND, indian.getDSTSavings());
                }


                // Plain concatenation drops zero padding, so 9:05 becomes "9:5"; the parse and
                // re-format below restore "09:05".
                time = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);

                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

                // Both formatters use the device zone, so the round trip keeps hour and minute
                // unchanged. If parsing threw, time would keep the unpadded form.
                try {
                    Date date = dateFormat.parse(time);
                    SimpleDateFormat date1 = new SimpleDateFormat("HH:mm");
                    time = date1.format(date);
                } catch (ParseException e) {

                }
                Log.d("TAG", "onTimeChanged: " + time);
            }
        });

        // Validates the form, builds the JSON body and posts it; a 200 reply closes the activity.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                System.out.println(Arrays.toString(days));
                System.out.println(Arrays.toString(files));

                boolean isDayChecked = false, isFileSelected;

                // Only an enabled schedule needs at least one day and one file. When it is off,
                // both checks pass so the zeroed arrays and "00:00" can be saved.
                if (chkbxMain.isChecked()) {
                    for (int i = 0; i < days.length; i++) {
                        if (days[i] == 1) {
                            isDayChecked = true;
                            break;
                        }
                    }
                    isFileSelected = false;
                    for (int i = 0; i < files.length; i++) {
                        if (files[i] == 1) {
                            isFileSelected = true;
                            break;
                        }
                    }
                } else {
                    isFileSelected = true;
                    isDayChecked = true;
                }

                if (isDayChecked)
                    if (isFileSelected) {

                        // The body carries dmail as a boolean, dtime as a string, and the days and
                        // files arrays as seven and four 0/1 numbers.
                        JsonObject object = new JsonObject();

                        object.add("dmail", new JsonPrimitive(chkbxMain.isChecked()));

                        object.add("dtime", new JsonPrimitive(time));

                        Gson gson = new Gson();
                        // Gson writes the int array as JSON text such as [1,0,0,0,0,0,0], which is
                        // parsed back into a JsonArray so it can be added to the object.
                        String jsonDays = gson.toJson(days);

                        JsonArray days1Json = new JsonParser().parse(jsonDays).getAsJsonArray();

                        object.add("dmailarr", days1Json);

                        String jsonFiles = gson.toJson(files);

                        JsonArray files1Json = new JsonParser().parse(jsonFiles).getAsJsonArray();

                        object.add("dfile_select", files1Json);

                        Call<JsonObject> updateSchedule = networkController.postSchedule("Bearer " + prefs.getString("token", null), prefs.getString("email", null), object);

                        updateSchedule.enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                                Log.d("TAG", "onResponse: " + response);

                                // Only 200 counts as saved. Any other status keeps the activity
                                // open with its edits, so Save can be pressed again.
                                if (response.code() == 200) {
                                    Toast.makeText(SchedulerActivity.this, "Changes saved", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    Log.d("TAG", "onResponse: " + response.code() + response.message());
                                    Toast.makeText(SchedulerActivity.this, "Fail", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                // A network failure is only logged; no message is shown and the
                                // activity stays open.
                                Log.d("FAIl", "onFailure: " + t.getMessage());
                            }
                        });
                    } else
                        Toast.makeText(SchedulerActivity.this, "Please select atleast one file", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(SchedulerActivity.this, "Please select atleast one day", Toast.LENGTH_SHORT).show();
            }
        });

        // Keeps files[0] equal to this box's state. It runs on user taps and on the setChecked
        // calls made by the load and by turning the main box off.
        chkbxNormal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // setChecked with the state the box already has does not notify again, so this
                    // cannot re-enter the listener.
                    buttonView.setChecked(true);
                    files[0] = 1;

                } else {
                    buttonView.setChecked(false);
                    files[0] = 0;

                }
            }
        });

        // Same pattern as above for files[1].
        chkbxLogs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    buttonView.setChecked(true);
                    files[1] = 1;
                } else {
                    buttonView.setChecked(false);
                    files[1] = 0;
                }
            }
        });

        // Same pattern for files[2].
        chkbxAbsent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    buttonView.setChecked(true);
                    files[2] = 1;

                } else {
                    buttonView.setChecked(false);
                    files[2] = 0;

                }
            }
        });

        // Same pattern for files[3], the last file flag Save checks and sends.
        chkbxManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    buttonView.setChecked(true);
                    files[3] = 1;
                } else {
                    buttonView.setChecked(false);
                    files[3] = 0;

                }
            }
        });
    }

}
