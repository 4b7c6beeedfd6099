/*
 * Lets the user assign calendar days to up to three shifts and submits the result as one rotation
 * request. onCreate builds a coloured switch per shift from the intent's parcelable list, keeps
 * the switches mutually exclusive, and sets the calendar's private selection colour by reflection
 * to the checked shift's colour. A day tap reads that colour back and uses it to pick which of
 * cal1, cal2 or cal3 the day is toggled in. The save button flattens the three lists into parallel
 * date and index arrays and wraps them with the user and shift ids in one JSON object. It posts
 * that object with the stored token and email, and a 200 reply closes the screen.
 */
package com.dralezo.timeaccess;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.gridlayout.widget.GridLayout;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;
import com.applandeo.materialcalendarview.utils.CalendarProperties;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetRotationDatesActivity extends AppCompatActivity {

    private static final String TAG = "SetRotationDatesActivit";

    ArrayList<String> days = new ArrayList<>();
    ArrayList<Shift> shifts = new ArrayList<>();

    List<Calendar> selected = new ArrayList<>();

    Button setRotation;

    TextView tvNoShift;
    CalendarView calendarView;
    GridLayout gridLayout;
    ArrayList<String> color;
    /**
     * Holds the switch built for each shift, by position; with three slots, the intent's shift
     * list can hold at most three entries.
     */
    Switch[] checkBoxes = new Switch[3];

    NetworkController networkController;

    /**
     * Days picked for each of the three selection colours. A day can sit in only one list, because
     * tapping a day held by another list only removes it from there.
     */
    ArrayList<Calendar> cal1 = new ArrayList<>();
    ArrayList<Calendar> cal2 = new ArrayList<>();
    ArrayList<Calendar> cal3 = new ArrayList<>();

    ArrayList<String> userIDs = new ArrayList<>();
    /**
     * Rebuilt on each save press: datesList holds day/month/year strings, and index holds 0, 1 or
     * 2 at the same position to say which list each date came from.
     */
    ArrayList<String> datesList = new ArrayList<>();
    ArrayList<Integer> index = new ArrayList<>();
    /**
     * Shift ids in switch order, sent as the request's shifts array.
     */
    ArrayList<String> shiftIDList = new ArrayList<>();

    private SharedPreferences prefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_rotation_dates);
        Log.d(TAG, "onCreate: here");
        // Supplies the bearer token and email that the save request sends.
        prefs=getSharedPreferences(getResources().getString(R.string.prefs),MODE_PRIVATE);

        // One colour per shift position; it paints that shift's switch and becomes the calendar's
        // selection colour when the switch is checked.
        int[] colorList = getResources().getIntArray(R.array.rotationSelection);

        userIDs = getIntent().getStringArrayListExtra("userid");
        setRotation = findViewById(R.id.button4);

        // The shift list must be present in the intent: its size is read at once and bounds every
        // loop below.
        shifts = getIntent().getParcelableArrayListExtra("shifts");
        Log.d(TAG, "onCreate: "+ shifts.size());
        calendarView = findViewById(R.id.calendarView);
        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        tvNoShift = findViewById(R.id.tvNoShift);
        for (int i=0; i<shifts.size(); i++)
        {

            Switch cb = new Switch(this);
            cb.setText(shifts.get(i).getName());

            cb.setBackgroundColor(colorList[i]);
            cb.setTextColor(Color.WHITE);
            cb.setId(6+i);

            int paddingDp = 16;
            float density = getResources().getDisplayMetrics().density;
            // Converts 16dp to pixels with rounding: at density 2.0 this gives (int)(32 + 0.5) =
            // 32, and at 1.5 it gives (int)(24 + 0.5) = 24.
            int paddingPixel = (int)(paddingDp * density + 0.5f);

            cb.setPadding(paddingPixel,paddingPixel,paddingPixel,paddingPixel);
            cb.setTextSize(16.0f);

            linearLayout.addView(cb);
            checkBoxes[i] = cb;

            shiftIDList.add(shifts.get(i).getId());

        }

        // Runs before any change listener is attached, so these setChecked calls fire no handler;
        // the first shift starts checked and its colour is applied, so day taps work at once.
        for (int i=0; i<shifts.size(); i++)
        {
            if (i != 0)
            {
                checkBoxes[i].setChecked(false);
            }
            else
            {
                checkBoxes[0].setChecked(true);
                Field field;
                try {
                    // The selection colour is reached through the calendar's private
                    // calendarProperties field by reflection; a missing field or refused access is
                    // swallowed, and the colour stays as it was.
                    field = CalendarView.class.getDeclaredField("calendarProperties");
                    field.setAccessible(true);
                    {
                        try {
                            CalendarProperties mCalendarProperties = (CalendarProperties) field.get(calendarView);
                            mCalendarProperties.setSelectionColor(colorList[0]);
                        } catch (IllegalAccessException e) {
                        }
                    }
                    // Re-lays out the calendar so the changed selection colour is drawn.
                    calendarView.requestLayout();
                    } catch (NoSuchFieldException e) {
                }
            }
        }

        for (int i=0; i<shifts.size(); i++)
        {
            // Copied into a local so each listener keeps the position of its own switch.
            int val = i;
            checkBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    // Checking a switch unchecks all the others and applies its colour. Each of
                    // those unchecks re-enters this listener with false, which still finds this
                    // switch checked and leaves the calendar visible.
                    if (b)
                    {
                        if (calendarView.getVisibility() == View.INVISIBLE)
                        {
                            calendarView.setVisibility(View.VISIBLE);
                            tvNoShift.setVisibility(View.INVISIBLE);
                        }
                        for (int j=0; j<shifts.size(); j++)
                        {
                            if (val != j)
                            {
                                SetRotationDatesActivity.this.checkBoxes[j].setChecked(false);
                                Field field;
                                try {
                                    field = CalendarView.class.getDeclaredField("calendarProperties");
                                    field.setAccessible(true);
                                    {
                                        try {
                                            CalendarProperties mCalendarProperties = (CalendarProperties) field.get(calendarView);
                                            Log.d("TAG", "onCheckedChanged: " + colorList[val]);
                                            mCalendarProperties.setSelectionColor(colorList[val]);
                                        } catch (IllegalAccessException e) {
                                        }
                                    }
                                    calendarView.requestLayout();
                                } catch (NoSuchFieldException e) {
                                }

                            }
                        }
                    }
                    else {
                        // On uncheck, the calendar is hidden and the no-shift text is shown only
                        // when no switch is left checked.
                        boolean flag = false;
                        for (int j=0; j<shifts.size(); j++)
                        {
                            if (SetRotationDatesActivity.this.checkBoxes[j].isChecked())
                            {
                                flag = true;
                            }
                        }
                        if (flag != true)
                        {
                            calendarView.setVisibility(View.INVISIBLE);
                            tvNoShift.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            calendarView.setOnDayClickListener(new OnDayClickListener() {
                @Override
                public void onDayClick(EventDay eventDay) {
                    Calendar calendar = eventDay.getCalendar();
                    // Stays -1 if reflection fails; -1 masked to 24 bits formats as #FFFFFF, which
                    // matches no branch, so the tap changes nothing.
                    int col = -1;
                    Field field;
                    try {
                        field = CalendarView.class.getDeclaredField("calendarProperties");
                        field.setAccessible(true);
                        {
                            try {
                                CalendarProperties mCalendarProperties = (CalendarProperties) field.get(calendarView);
                                col = mCalendarProperties.getSelectionColor();
                            } catch (IllegalAccessException e) {
                            }
                        }
                        calendarView.requestLayout();
                    } catch (NoSuchFieldException e) {
                    }

                    // The current selection colour tells which shift the tapped day belongs to
                    String hex = String.format("#%06X", (0xFFFFFF & col));
                    // Only the low 24 bits are formatted, so alpha is dropped (0x80123456 gives
                    // #123456). A colour matching none of the three strings leaves every list
                    // unchanged.
                    if (hex.equals("#FF9E22"))
                    {
                        // If the tapped day is in another list, it is only removed there and the
                        // handler returns, so a second tap is needed to add it here. Otherwise the
                        // day toggles in cal1.
                        boolean flag = false;
                        if (cal2.contains(calendar))
                        {
                            cal2.remove(calendar);
                            flag = true;
                        }
                        if (cal3.contains(calendar))
                        {
                            cal3.remove(calendar);
                            flag = true;
                        }
                        if (flag == true)
                        {
                            return;
                        }
                        if (cal1.contains(calendar))
                        {
                            cal1.remove(calendar);
                        }
                        else {
                            cal1.add(calendar);
                        }
                    }
                    // Same rule for cal2: the day is removed from cal1 or cal3 first, and it is
                    // toggled in cal2 only when neither list held it.
                    if (hex.equals("#41C300"))
                    {
                        boolean flag = false;
                        if (cal1.contains(calendar))
                        {
                            cal1.remove(calendar);
                            flag = true;
                        }
                        if (cal3.contains(calendar))
                        {
                            cal3.remove(calendar);
                            flag = true;
                        }
                        if (flag == true)
                        {
                            return;
                        }
                        if (cal2.contains(calendar))
                        {
                            cal2.remove(calendar);
                        }
                        else {
                            cal2.add(calendar);
                        }
                    }
                    // Same rule for cal3: the day is removed from cal1 or cal2 first, and it is
                    // toggled in cal3 only when neither list held it.
                    if (hex.equals("#944CC5"))
                    {
                        boolean flag = false;
                        if (cal1.contains(calendar))
                        {
                            cal1.remove(calendar);
                            flag = true;
                        }
                        if (cal2.contains(calendar))
                        {
                            cal2.remove(calendar);
                            flag = true;
                        }
                        if (flag == true)
                        {
                            return;
                        }
                        if (cal3.contains(calendar))
                        {
                            cal3.remove(calendar);
                        }
                        else {
                            cal3.add(calendar);
                        }
                    }
                }
            });
        }
        setRotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Gson gson = new Gson();
                String userJSON = gson.toJson(userIDs);
                // Each list is serialised with Gson and parsed back, which yields a JsonArray that
                // can be added to the rotation object.
                JsonElement element = new JsonParser().parse(userJSON);
                JsonArray users = element.getAsJsonArray();

                String shiftJSON = gson.toJson(shiftIDList);
                element = new JsonParser().parse(shiftJSON);
                JsonArray shifts = element.getAsJsonArray();

                JsonObject rotation = new JsonObject();
                rotation.add("users", users);
                rotation.add("shifts", shifts);

                // Filled afresh on each press, so a press after a refused one sends no day twice.
                datesList.clear();
                index.clear();
                // Formats each date as day/month/year without zero padding, adding one to
                // Calendar's zero-based month: DAY_OF_MONTH 5 with MONTH 2 gives 5/3/ followed by
                // the year.
                for (int i=0; i<cal1.size(); i++)
                {
                    String x = String.valueOf(cal1.get(i).get(Calendar.DAY_OF_MONTH) + "/" + (cal1.get(i).get(Calendar.MONTH)+1) + "/" + cal1.get(i).get(Calendar.YEAR));
                    datesList.add(x);
                    Log.d(TAG, "sammm: " + x);
                    // Marks every cal1 date with 0; cal2 dates get 1 and cal3 dates get 2, so
                    // dates and index stay the same length.
                    index.add(0);
                }

                for (int i=0; i<cal2.size(); i++)
                {
                    String x = String.valueOf(cal2.get(i).get(Calendar.DAY_OF_MONTH) + "/" + (cal2.get(i).get(Calendar.MONTH)+1) + "/" + cal2.get(i).get(Calendar.YEAR));
                    datesList.add(x);
                    Log.d(TAG, "sammm: " + x);
                    index.add(1);
                }

                for (int i=0; i<cal3.size(); i++)
                {
                    String x = String.valueOf(cal3.get(i).get(Calendar.DAY_OF_MONTH) + "/" + (cal3.get(i).get(Calendar.MONTH)+1) + "/" + cal3.get(i).get(Calendar.YEAR));
                    datesList.add(x);
                    index.add(2);
                }

                String dateJSON = gson.toJson(datesList);
                element = new JsonParser().parse(dateJSON);
                JsonArray dates = element.getAsJsonArray();

                String indexJSON = gson.toJson(index);
                element = new JsonParser().parse(indexJSON);
                // This local array shadows the index field, which still holds the Integer list.
                JsonArray index = element.getAsJsonArray();

                rotation.add("dates", dates);
                rotation.add("index", index);

                Log.d(TAG, "sammm: " + users);
                Log.d(TAG, "sammm: " + shifts);
                Log.d(TAG, "sammm: " + dates);
                Log.d(TAG, "sammm: " + index);

                // A new client is created on each press; if prefs lack the token or email, null is
                // passed in its place.
                networkController = RetrofitClientInstanceDO.getRetrofitInstance().create(NetworkController.class);
                networkController.rotationalReport("Bearer "+prefs.getString("token",null),prefs.getString("email",null),rotation).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        Log.d(TAG, "onResponse: " + response.code());
                        // Only 200 closes the screen. Any other code or a failure only logs, and
                        // the picked days stay in place so the user can press again.
                        if (response.code() == 200)
                        {
                            finish();
                            Toast.makeText(SetRotationDatesActivity.this,"Check Mail",Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Log.d(TAG, "onFailure: " + t.getLocalizedMessage());
                    }
                });
            }
        });
    }
}
