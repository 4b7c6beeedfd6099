/*
 * Collects the fields of a work shift on one form, checks them, and sends them as JSON to the
 * server, either as a new shift or as an edit of the shift passed as JSON in the launching intent
 * under "data". onCreate binds the views and makes each text field clear its own error when its
 * text changes. It also opens number pickers or preset lists when fields are tapped, and fills the
 * form when the intent carries "edit". Tapping the create button calls createShift, which
 * validates the form and builds a JsonObject or returns null; only a non-null object is posted or
 * patched. The overtime values picked in the dialogs are kept in two int fields, and those fields,
 * not the shown text, are what gets sent.
 */
package com.dralezo.timeaccess;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateShiftActivity extends AppCompatActivity {

    public static final String TAG = "CreateShiftActivity";
    /**
     * Form inputs. Apart from the name, each is filled mainly through a dialog: the hour and
     * minute fields and paid leaves through show, and the grace, positive grace, lunch duration
     * and overtime fields through a preset list with a custom entry.
     */
    EditText etName,etDurationHrs,etovermin, etDurationMins,etpaidleaves, etStartHrs, etStartMins, etGrace, etLunchStartHrs, etLunchStartMins, etLunchMins,etPGrace;
    Button btnCreate;
    CheckBox mon, tues, wed, thur, fri, sat, sun,overTimeAllow,lunchTimeAllow;
    /**
     * Day checkboxes in the order Monday to Sunday. getDays and the edit prefill both rely on
     * index 0 being Monday and index 6 Sunday, so the "days" list is read and written in that same
     * order.
     */
    CheckBox[] days = new CheckBox[7];
    /**
     * Shift parsed from the intent in edit mode; it stays null when creating. Its id is added as
     * "_id" when patching.
     */
    Shift s;
    ImageView imageView;
    /**
     * Hint and error wrappers, each paired with one input: the first with the name, 1 and 2 with
     * start hour and minute, 3 and 4 with duration hour and minute, 5 with grace, 6 and 7 with
     * lunch start hour and minute, 8 with lunch duration, 10 with overtime, 11 with paid leaves
     * and 12 with positive grace. The TextWatchers and createShift both follow this pairing.
     */
    TextInputLayout textInputLayout, textInputLayout1, textInputLayout2, textInputLayout3, textInputLayout4,textInputLayout5
            ,textInputLayout6,textInputLayout7,textInputLayout8,textInputLayout10,textInputLayout11,textInputLayout12;
    private SharedPreferences prefs;
    private NetworkController networkController;
    Gson gson = new Gson();
    /**
     * Overtime split into hours and minutes, for example 1 and 30 for 90 minutes. They are set
     * whenever an overtime value is chosen or prefilled, and are sent as overt_hrs and overt_mins.
     * Both start at 0.
     */
    int overTimeHour;
    int overTimeMin=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_shift);

        // Preferences file whose name comes from a string resource; the click handler later reads
        // the "token" and "email" entries from it for the request.
        prefs=getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        etpaidleaves=findViewById(R.id.etpaidleaves);
        overTimeAllow = findViewById(R.id.notifyover);
        lunchTimeAllow = findViewById(R.id.notifyLunch);
        etovermin = findViewById(R.id.etovermint);

        imageView=findViewById(R.id.picture);
        etName = findViewById(R.id.etName);
        etDurationHrs = findViewById(R.id.etDurationHrs);
        etDurationMins = findViewById(R.id.etDurationMins);
        etStartHrs = findViewById(R.id.etStartHrs);
        etStartMins = findViewById(R.id.etStartMins);
        etGrace = findViewById(R.id.etGrace);
        etPGrace = findViewById(R.id.etPGrace);
        etLunchStartMins= findViewById(R.id.etLunchStartMins);
        etLunchStartHrs= findViewById(R.id.etLunchStartHrs);
        etLunchMins=findViewById(R.id.etLunchdurMins);
        btnCreate = findViewById(R.id.btnCreate);


        textInputLayout=findViewById(R.id.usernameWrapper);
        textInputLayout1=findViewById(R.id.usernameshifthr);
        textInputLayout2= findViewById(R.id.usernameshiftmin);
        textInputLayout3= findViewById(R.id.shiftstarttiming);
        textInputLayout4= findViewById(R.id.usernamedurationhr);
        textInputLayout5= findViewById(R.id.usernamegrace);
        textInputLayout6= findViewById(R.id.usernamelunchhr);
        textInputLayout7= findViewById(R.id.usernamelunchmin);
        textInputLayout8= findViewById(R.id.usernameluchduration);
        textInputLayout10=findViewById(R.id.usernameoverdurationmin);
        textInputLayout11= findViewById(R.id.usernamepaidleaves);
        textInputLayout12= findViewById(R.id.positivegrace);

        // Every input gets the same kind of watcher. Any text change, including text set by a
        // picker or dialog, turns off the error on the paired layout, so an "Invalid" set by
        // createShift goes away once the field changes.
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(textInputLayout.isErrorEnabled()) {
                    textInputLayout.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Start hour clears textInputLayout1, the same layout createShift marks when the start
        // hour is empty.
        etStartHrs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(textInputLayout1.isErrorEnabled()) {
                    textInputLayout1.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etStartMins.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(textInputLayout2.isErrorEnabled()) {
                    textInputLayout2.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Duration hour pairs with textInputLayout3, whose hint is Duration Hour, and duration
        // minutes with textInputLayout4.
        etDurationHrs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(textInputLayout3.isErrorEnabled()) {
                    textInputLayout3.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etDurationMins.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(textInputLayout4.isErrorEnabled()) {
                    textInputLayout4.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etGrace.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(textInputLayout5.isErrorEnabled()) {
                    textInputLayout5.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etLunchStartHrs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(textInputLayout6.isErrorEnabled()) {
                    textInputLayout6.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etLunchStartMins.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(textInputLayout7.isErrorEnabled()) {
                    textInputLayout7.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Lunch duration pairs with textInputLayout8.
        etLunchMins.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(textInputLayout8.isErrorEnabled()) {
                    textInputLayout8.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Positive grace pairs with textInputLayout12. createShift never sets an error on it,
        // because this field may be left empty.
        etPGrace.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(textInputLayout12.isErrorEnabled()) {
                    textInputLayout12.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etovermin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(textInputLayout10.isErrorEnabled()) {
                    textInputLayout10.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etpaidleaves.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(textInputLayout11.isErrorEnabled()) {
                    textInputLayout11.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        mon = findViewById(R.id.mon);
        tues = findViewById(R.id.tues);
        wed = findViewById(R.id.wed);
        thur = findViewById(R.id.thur);
        fri = findViewById(R.id.friday);
        sat = findViewById(R.id.sat);
        sun = findViewById(R.id.sun);
        // Glide loads the logo drawable into the header image, tied to this activity's lifecycle.
        Glide.with(this).load(R.drawable.splash_logo_removebg).into(imageView);



        // The day array is filled after the findViewById calls so that getDays and the prefill
        // loop see real views. The index order here defines which day each position in the "days"
        // list means.
        days[0] = mon;
        days[1] = tues;
        days[2] = wed;
        days[3] = thur;
        days[4] = fri;
        days[5] = sat;
        days[6] = sun;
        // Hints are set in code. Layouts 6 and 7 reuse the Start Hour and Start Min text for the
        // lunch start.
        textInputLayout.setHint("Shift Name");
        textInputLayout1.setHint("Start Hour");
        textInputLayout2.setHint("Start Min");
        textInputLayout3.setHint("Duration Hour");
        textInputLayout4.setHint("Duration Min");
        textInputLayout5.setHint("Grace Min");
        textInputLayout6.setHint("Start Hour");
        textInputLayout7.setHint("Start Min");
        textInputLayout8.setHint("Duration(Min)");
        textInputLayout10.setHint("Duration(Min)");
        textInputLayout11.setHint("Paid Leaves Per Month");
        textInputLayout12.setHint("Positive Grace Min");
        // Both boxes are checked before their listeners are attached, so no callback runs and the
        // overtime and lunch fields start visible. In edit mode a later setChecked(false) does
        // fire the listeners and hides those fields.
        overTimeAllow.setChecked(true);
        lunchTimeAllow.setChecked(true);
        // Shows or hides the overtime input with its wrapper. Hiding keeps the text. While the box
        // is unchecked, createShift skips the overtime check and leaves overt_hrs and overt_mins
        // out of the JSON.
        overTimeAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    etovermin.setVisibility(View.VISIBLE);
                    textInputLayout10.setVisibility(View.VISIBLE);

                }else {
                    etovermin.setVisibility(View.GONE);
                    textInputLayout10.setVisibility(View.GONE);


                }
            }
        });
        // Same for the three lunch inputs and their wrappers. When unchecked, createShift skips
        // the lunch checks and leaves out the lunch keys.
        lunchTimeAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    etLunchStartHrs.setVisibility(View.VISIBLE);
                    etLunchStartMins.setVisibility(View.VISIBLE);
                    etLunchMins.setVisibility(View.VISIBLE);
                    textInputLayout8.setVisibility(View.VISIBLE);
                    textInputLayout7.setVisibility(View.VISIBLE);
                    textInputLayout6.setVisibility(View.VISIBLE);

                }else {
                    etLunchStartHrs.setVisibility(View.GONE);
                    etLunchStartMins.setVisibility(View.GONE);
                    etLunchMins.setVisibility(View.GONE);
                    textInputLayout8.setVisibility(View.GONE);
                    textInputLayout7.setVisibility(View.GONE);
                    textInputLayout6.setVisibility(View.GONE);
                }
            }
        });
        // Start hour is chosen from 0 to 23 through show, so the text stays numeric and
        // Integer.parseInt in createShift accepts it.
        etStartHrs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show((EditText) view,0,23);
            }
        });
        etStartMins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show((EditText)view,0,59);
            }
        });

        // Duration hours are also capped at 23, so through the pickers the longest shift is 23
        // hours 59 minutes.
        etDurationHrs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show((EditText)view,0,23);
            }
        });

        etDurationMins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show((EditText)view,0,59);
            }
        });
        // Positive grace opens a preset list. Index 0 ("30") is shown as marked, but nothing is
        // written until an item is tapped.
        etPGrace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateShiftActivity.this);
                builder.setTitle("Positive Grace Period (Minutes)");
                String[] items = {"30", "45", "60","90","120","150","180","Custom"};
                builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Index 7 is the "Custom" entry at the end of items; this test has to
                        // follow that position if the array changes. Any other index writes its
                        // label directly, so tapping "45" sets the field to 45.
                        if (i!=7){
                            etPGrace.setText(items[i]);
                        }else {
                            // Custom opens a second dialog that holds a single numeric EditText
                            // built in code.
                            AlertDialog.Builder alert = new AlertDialog.Builder(CreateShiftActivity.this);

                            final EditText input = new EditText(CreateShiftActivity.this);
                            input.setSingleLine();
                            input.setTextColor(Color.BLACK);
                            // TYPE_CLASS_NUMBER gives a digit keyboard, so the text later parsed
                            // is a whole number or empty.
                            input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            // The input sits inside a FrameLayout so that the left and right
                            // dialog_margin set through params take effect.
                            FrameLayout container = new FrameLayout(CreateShiftActivity.this);
                            FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                            input.setLayoutParams(params);
                            container.addView(input);
                            alert.setMessage("Enter positive grace period in minutes");
                            alert.setTitle("Positive Grace Period");

                            alert.setView(container);

                            // Copies whatever was typed, even an empty string. An empty positive
                            // grace is allowed, and createShift then leaves p_grace_mins out.
                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String srt = input.getText().toString();
                                    etPGrace.setText(srt);
                                }
                            });

                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alertDialog = alert.create();
                            input.requestFocus();
                            alertDialog.show();
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                // Tapping outside closes the list without changing the field.
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        });
        // Lunch start hour uses the same 0 to 23 picker as the shift start.
        etLunchStartHrs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show((EditText)view,0,23);
            }
        });

        // Overtime works like the other preset lists, but it also keeps overTimeHour and
        // overTimeMin in step with the shown text, because createShift sends those two fields.
        etovermin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateShiftActivity.this);
                builder.setTitle("Overtime Duration(Minutes)");
                String[] items = {"30", "45", "60","90","120","150","180","Custom"};
                builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (i!=7){
                            // The minutes are split into hours and minutes: "150" gives 150/60 = 2
                            // and 150%60 = 30.
                            int n = Integer.parseInt(items[i]);
                            overTimeHour = n/60;
                            overTimeMin=n%60;
                            etovermin.setText(items[i]);

                        }else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(CreateShiftActivity.this);

                            final EditText input = new EditText(CreateShiftActivity.this);
                            input.setSingleLine();
                            input.setTextColor(Color.BLACK);
                            input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            FrameLayout container = new FrameLayout(CreateShiftActivity.this);
                            FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                            input.setLayoutParams(params);
                            container.addView(input);
                            alert.setMessage("Enter overtime duration in minutes");
                            alert.setTitle("Overtime Duration");

                            alert.setView(container);

                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String srt = input.getText().toString();
                                    // An empty field changes nothing, as Cancel does.
                                    if (srt.isEmpty()){
                                        return;
                                    }
                                    // A custom value of "0" means no overtime. It unchecks the
                                    // box, whose listener hides the field, and leaves the text and
                                    // the split values as they were. Any other number is shown and
                                    // split as above.
                                    if (!srt.equals("0")){
                                        etovermin.setText(srt);
                                        int n = Integer.parseInt(srt);
                                        overTimeHour = n/60;
                                        overTimeMin=n%60;

                                    }else{
                                        overTimeAllow.setChecked(false);
                                    }

                                }
                            });

                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alertDialog = alert.create();
                            input.requestFocus();
                            alertDialog.show();
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        });
        // Paid leaves per month come from a 0 to 31 picker.
        etpaidleaves.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show((EditText)view,0,31);
            }
        });
        // Lunch start minute uses a 0 to 59 picker.
        etLunchStartMins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show((EditText)view,0,59);
            }
        });

        // Lunch duration list. Only the text is set here; createShift reads etLunchMins directly.
        etLunchMins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateShiftActivity.this);
                builder.setTitle("Lunch Duration(Minutes)");
                String[] items = {"30", "45", "60","90","120","150","180","Custom"};
                builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (i!=7){

                            etLunchMins.setText(items[i]);
                        }else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(CreateShiftActivity.this);

                            final EditText input = new EditText(CreateShiftActivity.this);
                            input.setSingleLine();
                            input.setTextColor(Color.BLACK);
                            input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            FrameLayout container = new FrameLayout(CreateShiftActivity.this);
                            FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                            input.setLayoutParams(params);
                            container.addView(input);
                            alert.setMessage("Enter lunch duration in minutes");
                            alert.setTitle("Lunch Duration");

                            alert.setView(container);

                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String srt = input.getText().toString();
                                    // "0" unchecks lunch and hides its fields. Anything else, even
                                    // an empty string, is written, and an empty value later makes
                                    // createShift mark textInputLayout8.
                                    if (!srt.equals("0")){
                                        etLunchMins.setText(srt);

                                    }else{
                                        lunchTimeAllow.setChecked(false);
                                    }

                                }
                            });

                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alertDialog = alert.create();
                            input.requestFocus();
                            alertDialog.show();
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        });
        // Grace list writes only the text; createShift parses etGrace when it builds grace_mins.
        etGrace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateShiftActivity.this);
                builder.setTitle("Grace Period (Minutes)");
                String[] items = {"30", "45", "60","90","120","150","180","Custom"};
                builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (i!=7){
                            etGrace.setText(items[i]);
                        }else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(CreateShiftActivity.this);

                            final EditText input = new EditText(CreateShiftActivity.this);
                            input.setSingleLine();
                            input.setTextColor(Color.BLACK);
                            input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            FrameLayout container = new FrameLayout(CreateShiftActivity.this);
                            FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                            input.setLayoutParams(params);
                            container.addView(input);
                            alert.setMessage("Enter grace period in minutes");
                            alert.setTitle("Grace Period");

                            alert.setView(container);

                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String srt = input.getText().toString();

                                        // There is no check here. An empty entry empties the
                                        // field, and createShift then marks textInputLayout5 as
                                        // invalid.
                                        etGrace.setText(srt);
                                }
                            });

                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alertDialog = alert.create();
                            input.requestFocus();
                            alertDialog.show();
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        });

        // Edit mode fills every field from the Shift sent as JSON under "data". The button then
        // patches instead of posting.
        if (getIntent().hasExtra("edit")) {
            s= gson.fromJson(getIntent().getStringExtra("data"),Shift.class);
            try {
                etName.setText(s.getName());
            }catch (NullPointerException e){
                etName.setText("");
            }
            // Each value is read inside its own try. When a getter returns null, calling toString
            // on it throws NullPointerException, and the catch puts a fallback in that field only,
            // so one absent value does not stop the rest of the prefill.
            try {
                etStartHrs.setText(s.getStartHrs().toString());
            }catch (NullPointerException e){
                etStartHrs.setText(String.valueOf(0));
            }

            try {
                etStartMins.setText(s.getStartMins().toString());
            }catch (NullPointerException e){
                etStartMins.setText(String.valueOf(0));
            }
            try {
                etDurationHrs.setText(s.getDurationHrs().toString());
            }catch (NullPointerException e){
                etDurationHrs.setText(String.valueOf(0));
            }
            try {
                etDurationMins.setText(s.getDurationMins().toString());
            }catch (NullPointerException e){
                etDurationMins.setText(String.valueOf(0));
            }
            try {
                etGrace.setText(s.getGraceMins().toString());
            }catch (NullPointerException e){
                etGrace.setText(String.valueOf(0));
            }
            // Positive grace falls back to empty rather than 0, so a shift without it is saved
            // again without p_grace_mins.
            try {
                etPGrace.setText(s.getPositiveGraceMins().toString());
            }catch (NullPointerException e){
                etPGrace.setText("");
            }

            // Setting the box here fires the listener attached above whenever the state changes. A
            // shift without overtime therefore hides the overtime input and its wrapper at once.
            try {
                overTimeAllow.setChecked(s.getOvertAllow());
            }catch (NullPointerException e){
                overTimeAllow.setChecked(false);
            }

            try {
                lunchTimeAllow.setChecked(s.getLunchtAllow());
            }catch (NullPointerException e){
                lunchTimeAllow.setChecked(false);
            }


            // The shift holds overtime as hours plus minutes, while the field shows total minutes.
            // For example, 1 hour and 30 minutes give 1*60 + 30 = 90, shown as "90", and the split
            // fields are set back to 1 and 30, so an unchanged save sends the same values.
            if (overTimeAllow.isChecked()){
                try {
                    int overtimeHrs= Integer.parseInt(s.getOvertHrs().toString());
                    Log.d(TAG, "onCreate: "+overtimeHrs);
                    overtimeHrs=overtimeHrs*60;
                    Log.d(TAG, "onCreate: "+overtimeHrs);
                    int overtimeMins= Integer.parseInt(s.getOvertMins().toString());
                    Log.d(TAG, "onCreate: "+overtimeMins);
                    overtimeMins=overtimeHrs+overtimeMins;
                    Log.d(TAG, "onCreate: "+overtimeMins);
                    etovermin.setText(String.valueOf(overtimeMins));
                    overTimeHour = overtimeMins/60;
                    overTimeMin = overtimeMins%60;
                }catch (NullPointerException e){
                    // If either part is null the field shows 0, and overTimeHour and overTimeMin
                    // stay at their initial 0.
                    etovermin.setText(String.valueOf(0));
                }

            }else{
                etovermin.setVisibility(View.GONE);
            }

            // Lunch start and duration are filled only when lunch is on; each part falls back to 0
            // on its own.
            if (lunchTimeAllow.isChecked()){
                try {
                    etLunchStartHrs.setText(s.getLunchStartHrs().toString());
                }catch (NullPointerException e){
                    etLunchStartHrs.setText(String.valueOf(0));
                }

                try {
                    etLunchStartMins.setText(s.getLunchStartMins().toString());
                }catch (NullPointerException e){
                    etLunchStartMins.setText(String.valueOf(0));
                }

                try {
                    Log.d(TAG, "onCreate: "+s.getLunchDurMins().toString());
                    etLunchMins.setText(s.getLunchDurMins().toString());
                }catch (NullPointerException e){
                    Log.d(TAG, "onCreate: "+e);
                    etLunchMins.setText(String.valueOf(0));
                }

            }else{
                // The listener has already hidden these inputs and their wrappers when the box
                // turned unchecked; this hides the three inputs again.
                etLunchStartMins.setVisibility(View.GONE);
                etLunchStartHrs.setVisibility(View.GONE);
                etLunchMins.setVisibility(View.GONE);
            }
            // Paid leaves falls back to 0, which passes the empty check in createShift.
            try {
                etpaidleaves.setText(s.getPaidLeaves().toString());
            }catch (NullPointerException e){
                etpaidleaves.setText(String.valueOf(0));
            }
            // Each entry equal to 1 checks the box at the same index, with Monday first. Any other
            // value leaves the box unchecked.
            for (int i = 0; i < s.getDays().size(); i++) {
                System.out.println(s.getDays().get(i));
                if (s.getDays().get(i) == 1) {
                    Log.d(TAG, "onCreate: "+s.getDays());
                    days[i].setChecked(true);
                }
            }
            // Only the label changes here. The click handler decides between create and patch from
            // the intent extra, not from this text.
            btnCreate.setText("EDIT SHIFT");

        }

        // Builds the body on each tap. When createShift returns null, its errors or toast are
        // already shown and nothing is sent.
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A NetworkController is created from the shared Retrofit instance on every tap
                // and stored in the field.
                networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
                JsonObject shiftObject = createShift();
                if (shiftObject!=null){

                    Log.d(TAG, "onClick: "+shiftObject);
                    if (!getIntent().hasExtra("edit")) {

                        // The button is made unclickable while the post is in flight, so a second
                        // tap cannot send the same shift twice. Every outcome except success makes
                        // it clickable again.
                        btnCreate.setClickable(false);
                        // The first argument is "Bearer " plus the stored token, and the second is
                        // the stored email, both read from prefs.
                        networkController.postShifts("Bearer " + prefs.getString("token", null), prefs.getString("email", null), shiftObject)
                                .enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        // Only a 200 shows the server's message and closes the
                                        // screen. Any other code leaves the form open with the
                                        // error shown and the button usable again.
                                        if (response.code()==200){
                                            Log.d(TAG, "onResponse: "+String.valueOf(response.body()));
                                            // A 200 body is expected to carry a string "message",
                                            // which is shown as a toast before the activity
                                            // closes.
                                            Toast.makeText(CreateShiftActivity.this, response.body().getAsJsonPrimitive("message").getAsString(), Toast.LENGTH_SHORT).show();
                                            finish();
                                        }else{
                                            // Any other code shows the text that
                                            // RetrofitClientInstance.errorMessage derives from the
                                            // response.
                                            Toast.makeText(CreateShiftActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                                            btnCreate.setClickable(true);
                                        }

                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        Toast.makeText(CreateShiftActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                                        btnCreate.setClickable(true);
                                    }
                                });
                    }
                    else{
                        // The edit body is the same JSON plus the shift's id under "_id".
                        shiftObject.add("_id",new JsonPrimitive(s.getId()));
                        // The button stays clickable during the patch. Only a 200 reply shows the
                        // message and closes the screen; other codes leave the form as it is.
                        networkController.patchShifts("Bearer " + prefs.getString("token", null), prefs.getString("email", null), shiftObject)
                                .enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        if (response.code()==200){
                                            Log.d(TAG, "onResponse: "+String.valueOf(response.body()));
                                            Toast.makeText(CreateShiftActivity.this, response.body().getAsJsonPrimitive("message").getAsString(), Toast.LENGTH_SHORT).show();
                                            finish();
                                        }

                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        Toast.makeText(CreateShiftActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }

                }

            }
        });

    }

    /**
     * Validates the form and returns the request body if every check passes and at least one day
     * is ticked; otherwise it returns null. Most checks only set an "Invalid" error and carry on,
     * so several problems can show at once. An unparsable start or duration instead returns at
     * once.
     */
    public JsonObject createShift(){
        // Set to 1 by any failed check; the body is built only while it stays 0.
        int error = 0;
        JsonObject shift=null;
        // Only an empty name fails; text made only of spaces counts as filled.
        if (etName.getText().toString().equals("")){
            textInputLayout.setError("Invalid");
            error=1;
        }
        if (etGrace.getText().toString().equals("")){
            textInputLayout5.setError("Invalid");
            error=1;
        }
        // Start and duration are parsed together. An empty field makes Integer.parseInt throw, and
        // control goes to the catch.
        try {
            long startTime = getTimeFromHM(Integer.parseInt(etStartHrs.getText().toString()), Integer.parseInt(etStartMins.getText().toString()));
            long durationTime = getTimeFromHM(Integer.parseInt(etDurationHrs.getText().toString()), Integer.parseInt(etDurationMins.getText().toString()));
            // Times are in seconds from midnight, so a 9:30 start with an 8 hour duration gives
            // 34200 + 28800 = 63000.
            long endTime = startTime + durationTime;
            if (startTime > endTime) {
                error = 1;
            }
        }catch(Exception e){
            // Each empty time field is marked, and null is returned. The lunch, overtime, paid
            // leave and day checks do not run on this tap, but name and grace errors set above
            // stay visible.
            if (etStartHrs.getText().toString().equals("")){
                textInputLayout1.setError("Invalid");
            }

            if (etStartMins.getText().toString().equals("")){
                textInputLayout2.setError("Invalid");
            }

            if (etDurationHrs.getText().toString().equals("")){
                textInputLayout3.setError("Invalid");
            }

            if (etDurationMins.getText().toString().equals("")){
                textInputLayout4.setError("Invalid");
            }

            return shift;


        }
        if (lunchTimeAllow.isChecked()){
            // Any empty lunch field fails and is marked. The range test below runs only when all
            // three fields are filled.
            if (etLunchStartHrs.getText().toString().equals("")|| etLunchStartMins.getText().toString().equals("")|| etLunchMins.getText().toString().equals("")){
                error = 1;
                if (etLunchStartHrs.getText().toString().equals("")){
                    textInputLayout6.setError("Invalid");
                }
                if (etLunchStartMins.getText().toString().equals("")){
                    textInputLayout7.setError("Invalid");
                }
                if (etLunchMins.getText().toString().equals("")){
                    textInputLayout8.setError("Invalid");
                }

            }else{
                // Parsing again here is safe, because the same strings already parsed without
                // error in the try above.
                long startTime = getTimeFromHM(Integer.parseInt(etStartHrs.getText().toString()), Integer.parseInt(etStartMins.getText().toString()));
                long durationTime = getTimeFromHM(Integer.parseInt(etDurationHrs.getText().toString()), Integer.parseInt(etDurationMins.getText().toString()));
                long endTime = startTime + durationTime;
                long lunchStartTime = getTimeFromHM(Integer.parseInt(etLunchStartHrs.getText().toString()), Integer.parseInt(etLunchStartMins.getText().toString()));
                // Lunch end is its start plus the duration in seconds: 13:00 with 30 minutes gives
                // 46800 + 1800 = 48600.
                long lunchEndTime = minToS(Integer.parseInt(etLunchMins.getText().toString()))+lunchStartTime;
                // Lunch must start after the shift starts and end before the shift ends. With a
                // 9:00 start and an 8 hour duration (32400 to 61200), lunch at 13:00 for 30
                // minutes (46800 to 48600) passes. Lunch at 9:00 fails because the two starts are
                // equal. Lunch at 16:45 for 30 minutes fails because its end, 62100, is past
                // 61200.
                if (startTime>=lunchStartTime || startTime>=lunchEndTime || lunchEndTime>=endTime || lunchStartTime>lunchEndTime){
                    error = 1;
                    Toast.makeText(this, "Lunch time does not lie between shift duration", Toast.LENGTH_SHORT).show();

                }
            }


        }
        // Overtime only needs a non-empty field; its value comes from the split fields.
        if (overTimeAllow.isChecked()){
            if (etovermin.getText().toString().equals("")){
                error=1;
                textInputLayout10.setError("Invalid");
            }


        }
        if (etpaidleaves.getText().toString().equals("")){
            error=1;
            textInputLayout11.setError("Invalid");
        }
        // At least one day must be ticked. This check runs even when error is already 1. When it
        // fails, only the toast appears and null is returned.
        boolean anyFound = false;
        for (int day:getDays()){
            if (day == 1) {
                anyFound = true;
                break;
            }
        }
        if (!anyFound){
            Toast.makeText(this, "No days selected", Toast.LENGTH_SHORT).show();
        } else if (error == 0){
            // create shift
            shift = new JsonObject();
            // Optional groups follow their boxes: overtime and lunch details are added only when
            // checked, and p_grace_mins only when its field is filled.
            shift.add("name",new JsonPrimitive(etName.getText().toString()));
            // days becomes a JSON array of seven 0/1 ints in Monday-to-Sunday order. Monday and
            // Friday alone give [1,0,0,0,1,0,0].
            shift.add("days",gson.toJsonTree(getDays()));
            shift.add("start_hrs",new JsonPrimitive(Integer.parseInt(etStartHrs.getText().toString())));
            shift.add("start_mins",new JsonPrimitive(Integer.parseInt(etStartMins.getText().toString())));
            shift.add("duration_hrs",new JsonPrimitive(Integer.parseInt(etDurationHrs.getText().toString())));
            shift.add("duration_mins",new JsonPrimitive(Integer.parseInt(etDurationMins.getText().toString())));
            // This parse is safe because an empty etGrace has already set error above.
            shift.add("grace_mins",new JsonPrimitive(Integer.parseInt(etGrace.getText().toString())));
            if (!etPGrace.getText().toString().equals("")){
                shift.add("p_grace_mins",new JsonPrimitive(Integer.parseInt(etPGrace.getText().toString())));
            }
            // The two flags go into every body, true or false, and their detail keys follow only
            // when the flag is true.
            shift.add("overt_allow",new JsonPrimitive(overTimeAllow.isChecked()));
            if (overTimeAllow.isChecked()){
                // Overtime is sent from overTimeHour and overTimeMin, not from etovermin's text.
                shift.add("overt_hrs",new JsonPrimitive(overTimeHour));
                shift.add("overt_mins",new JsonPrimitive(overTimeMin));
            }
            shift.add("lunch_allow",new JsonPrimitive(lunchTimeAllow.isChecked()));
            if (lunchTimeAllow.isChecked()){
                shift.add("lunch_start_hrs",new JsonPrimitive(Integer.parseInt(etLunchStartHrs.getText().toString())));
                shift.add("lunch_start_mins",new JsonPrimitive(Integer.parseInt(etLunchStartMins.getText().toString())));
                shift.add("lunch_dur_mins",new JsonPrimitive(Integer.parseInt(etLunchMins.getText().toString())));
            }
            shift.add("paid_leaves",new JsonPrimitive(Integer.parseInt(etpaidleaves.getText().toString())));

        }
        return shift;
    }

    /**
     * Turns the checkbox array into 0/1 flags of the same length. New Java int arrays start at
     * zero, so unchecked days stay 0.
     */
    private int[] getDays() {
        int[] days = new int[this.days.length];
        for (int i = 0; i < this.days.length; i++) {
            if (this.days[i].isChecked()){
                days[i]= 1;
            }
        }
        return days;
    }
    /**
     * Shows a dialog with a NumberPicker limited to min..max and writes the chosen value into
     * editText when its button is pressed. Closing the dialog any other way leaves the field
     * unchanged. The picker does not start from the field's current text.
     */
    public void show(final EditText editText, int min, int max){
        final Dialog d = new Dialog(this);
        d.setTitle("NumberPicker");
        d.setContentView(R.layout.num_dialog);
        // The content view is set first so that findViewById below finds button1 and
        // numberPicker1; the window is then sized to wrap its content.
        d.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button b1 = d.findViewById(R.id.button1);

        final NumberPicker picker=d.findViewById(R.id.numberPicker1);
        picker.setMaxValue(max);
        picker.setMinValue(min);
        // Without wrapping, scrolling stops at min and max instead of going round from 59 to 0.
        picker.setWrapSelectorWheel(false);


        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the number as text. This also fires the field's TextWatcher and clears
                // any earlier error.
                editText.setText(String.valueOf(picker.getValue()));
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Seconds since midnight for an hour and minute: 9 and 30 give 9*3600 + 30*60 = 34200. The
     * math is done in int and widened to long on return.
     */
    long getTimeFromHM(int h, int m) {
        return h * 60 * 60 + m * 60;
    }


    /**
     * Minutes to seconds: 45 gives 2700.
     */
    long minToS(int m){
        return m*60;
    }
}
