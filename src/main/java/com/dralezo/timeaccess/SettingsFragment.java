/*
 * Shows the settings screen and keeps its switches in step with the shared preferences and the
 * server. Each switch is set from a stored value before its listener is attached. After that, a
 * change either writes a preference directly (notifications), asks the server first (auto approve,
 * refused while manual punch requests are pending), or fetches the shift list and schedules two
 * daily repeating broadcasts per shift to NotificationReceiver (alerts). Alarm request codes come
 * from a stored AlarmCount counter, which the off branch walks to cancel them. The cards open a
 * time zone picker, whose choice this fragment receives and posts, or swap in the password and
 * email screens.
 */
package com.dralezo.timeaccess;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.codetroopers.betterpickers.timezonepicker.TimeZoneInfo;
import com.codetroopers.betterpickers.timezonepicker.TimeZonePickerDialogFragment;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends Fragment implements TimeZonePickerDialogFragment.OnTimeZoneSetListener {
    Switch alarmSwitch;
    Switch notifSwitch;
    Switch autoApproveSwitch;
    MaterialCardView btnChangePass;
    MaterialCardView btnTz;
    MaterialCardView btnChangeEmail;
    MaterialCardView btnChangeTCPass;
    /**
     * Editor and prefs both point at the same private preferences file, named by R.string.prefs,
     * so values applied through editor are what later prefs reads return.
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    /**
     * Rebuilt from the Retrofit instance before most requests; onTimeZoneSet relies on the copy
     * created in onActivityCreated.
     */
    NetworkController networkController;
    /**
     * Shared by the auto approve flow; each branch of that flow that shows it also dismisses it.
     */
    ProgressDialog progressDialog;
    AlertDialog alertDialog;
    Integer punchCount = 0;
    ArrayList<Shift> shiftList = new ArrayList<>();
    ArrayList<Integer> ids = new ArrayList<>();
    /**
     * Collects the start alarm PendingIntents scheduled while this view exists; it is cleared when
     * the view is rebuilt and when alerts are switched on.
     */
    ArrayList<PendingIntent> intentArray = new ArrayList<>();
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getActivity().setTheme(R.style.AppTheme3);
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        View mainView = inflater.inflate(R.layout.settings_fragment,container,false);
        return mainView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A rebuilt view must not keep PendingIntents gathered by an earlier one.
        intentArray.clear();
        prefs=getActivity().getSharedPreferences(getResources().getString(R.string.prefs),Context.MODE_PRIVATE);
        editor= getActivity().getSharedPreferences(getResources().getString(R.string.prefs),Context.MODE_PRIVATE).edit();
        View mainview = getView();
        ((HomeActivity)getActivity()).getSupportActionBar().hide();
        Toolbar toolbar = mainview.findViewById(R.id.toolbar);
        ((HomeActivity) getActivity()).setToolbar(toolbar);
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // status bar.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.setStatusBarColor(Color.WHITE);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        progressDialog= new ProgressDialog(getContext());
        alarmSwitch=mainview.findViewById(R.id.switch44);
        notifSwitch=mainview.findViewById(R.id.switch11);
        autoApproveSwitch=mainview.findViewById(R.id.switch22);
        btnChangePass=mainview.findViewById(R.id.btnChangePass);
        btnTz=mainview.findViewById(R.id.btnTz);
        btnChangeEmail=mainview.findViewById(R.id.btnChangeEmail);
        btnChangeTCPass=mainview.findViewById(R.id.btnChangeTCPass);
        Gson gson = new Gson();
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        // Auto approve defaults to on and notifications to off when nothing is stored. Both are
        // set before their listeners are attached, so restoring the stored state sends no request.
        boolean check =prefs.getBoolean("autoApprove",true);
        autoApproveSwitch.setChecked(check);
        boolean notifCheck = prefs.getBoolean("notification",false);
        notifSwitch.setChecked(notifCheck);
        notifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // CompoundButton.setChecked with the value the button already has returns without
                // firing the listener again, so this call does not recurse.
                notifSwitch.setChecked(isChecked);
                editor.putBoolean("notification",notifSwitch.isChecked());
                editor.apply();
            }
        });
        autoApproveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoApproveSwitch.setChecked(isChecked);
                boolean autoApprove = autoApproveSwitch.isChecked();
                // Turning on needs two requests in a row: first the client record, to check
                // pending requests, and only if none are pending, the post that enables auto
                // approve.
                if(autoApprove){
                    progressDialog.setMessage("Checking for pending requests");
                    progressDialog.show();
                    networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
                    networkController.getClient("Bearer " + prefs.getString("token",null),prefs.getString("email",null)).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // The response can arrive after the fragment has left its activity;
                            // returning here keeps getResources and getContext from running on a
                            // detached fragment.
                            if(!isAdded()) return;
                            if(response.code()==200){
                            Log.d("HomeActivity", "onResponses: "+ String.valueOf(response.body()));
                            // The whole response body is mapped onto Client, and the pending count
                            // is read from its Counts.
                            Client client = gson.fromJson(response.body(),Client.class);
                            Counts counts = client.getCounts();
                            Log.d("HomeActivity", "onResponses: "+counts);
                            // A count above zero means pending requests and blocks turning auto
                            // approve on.
                            if(counts.getPendingManualPunchRequests()!=null && counts.getPendingManualPunchRequests()>0){
                                progressDialog.dismiss();
                                Log.d("HomeActivity", "onCheckedChanged: jj");
                                // Turning the switch off here fires the listener's off branch,
                                // which posts auto_approve_mp false.
                                autoApproveSwitch.setChecked(false);
                                alertDialog= new AlertDialog.Builder(
                                        getContext()).create();

// Setting Dialog Title
                                String title =getResources().getString(R.string.app_name);
                                alertDialog.setTitle(title);

// Setting Dialog Message
                                alertDialog.setMessage("Please accept or reject the current pending punch requests to enable auto approve requests" );

// Setting OK Button
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                // Together with setCancelable(false), the Ok button is the only
                                // way to close this dialog.
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.setCancelable(false);
                                // Showing Alert Message
                                if(!getActivity().isFinishing()){
                                    alertDialog.show();}
                            }

                            else{
                                // The body sent is {"auto_approve_mp": true}.
                                JsonObject param = new JsonObject();
                                // In this branch autoApprove is always true.
                                param.add("auto_approve_mp",new JsonPrimitive(autoApprove));
                                networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

                                networkController.postAutoApprove("Bearer "+prefs.getString("token",null),prefs.getString("email",null),param).enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        if(response.code()==200){
                                            progressDialog.dismiss();
                                            Log.d("HomeActivity", "onResponsee: booltrue");
                                            // The preference changes only after a 200 response; on
                                            // any other outcome the switch is turned back off
                                            // (posting false again) and the user is told.
                                            editor.putBoolean("autoApprove",autoApprove);
                                            editor.apply();}
                                        else {
                                            progressDialog.dismiss();
                                            autoApproveSwitch.setChecked(false);
                                            if(isAdded()) Toast.makeText(getActivity(),RetrofitClientInstance.errorMessage(response),Toast.LENGTH_SHORT).show();
                                        }

                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        progressDialog.dismiss();
                                        autoApproveSwitch.setChecked(false);
                                        if(isAdded()) Toast.makeText(getActivity(),"Could not reach the server",Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            } else {
                                // A non-200 answer to the client lookup also reverts the switch,
                                // so auto approve is never left on without the pending check.
                                progressDialog.dismiss();
                                autoApproveSwitch.setChecked(false);
                                Toast.makeText(getActivity(),RetrofitClientInstance.errorMessage(response),Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            progressDialog.dismiss();
                            autoApproveSwitch.setChecked(false);
                            if(isAdded()) Toast.makeText(getActivity(),"Could not reach the server",Toast.LENGTH_SHORT).show();
                        }
                    });

                }
                else {
                    // Turning off skips the pending check and shows no progress dialog. If the
                    // server does not return 200, the switch stays off but the stored autoApprove
                    // value is left as it was.
                    JsonObject param = new JsonObject();
                    param.add("auto_approve_mp",new JsonPrimitive(autoApprove));
                    networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

                    networkController.postAutoApprove("Bearer "+prefs.getString("token",null),prefs.getString("email",null),param).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if(response.code()==200){

                                Log.d("HomeActivity", "onResponsee: boolfalse");
                                editor.putBoolean("autoApprove",autoApprove);
                                editor.apply();}
                            else if(isAdded()) Toast.makeText(getActivity(),RetrofitClientInstance.errorMessage(response),Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            if(isAdded()) Toast.makeText(getActivity(),"Could not reach the server",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        // The stored AlertsOn value is restored before the listener is attached, so opening the
        // screen does not schedule or cancel alarms.
        alarmSwitch.setChecked(prefs.getBoolean("AlertsOn",false));
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // AlertsOn is stored as true before the shifts arrive. If the fetch fails,
                // setChecked(false) runs the off branch, which stores false and cancels codes up
                // to AlarmCount.
                if(isChecked){
                    intentArray.clear();
                    editor.putBoolean("AlertsOn",true);
                    editor.apply();
                    networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
                    networkController.getShifts( "Bearer " + prefs.getString("token",null),prefs.getString("email",null)).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            Log.d("HomeActivity", "onResponse: "+response.code());
                            if(response.code()==200){
                                // The list is refilled on each successful fetch, so shifts from an
                                // earlier fetch are not scheduled again.
                                shiftList.clear();
                                Log.d("HomeActivity", "onResponse: "+String.valueOf(response.body()));
                                // Each element of the body's "data" array is mapped to a Shift;
                                // elements that are Java null are skipped.
                                for (JsonElement jsonObject :response.body().getAsJsonArray("data")){
                                    if(jsonObject!=null){
                                        Shift shift =gson.fromJson(jsonObject,Shift.class);
                                        shiftList.add(shift);

                                    }
                                }
                                for(int i=0;i< shiftList.size();i++){
                                    // one alarm at shift start, one at shift end
                                    for(int  j2=0;j2<2;j2++){
                                        Intent intent = new Intent(buttonView.getContext().getApplicationContext(), NotificationReceiver.class);
                                        // Calendar.getInstance starts at the current date and
                                        // time, and only hour and minute are replaced. Seconds and
                                        // milliseconds stay as they are now, and the first trigger
                                        // is always set on today's date.
                                        Calendar calendar = Calendar.getInstance();
                                        if(j2==0){
                                            // Each alarm takes the stored counter as its request
                                            // code and bumps it. For example, two shifts scheduled
                                            // from AlarmCount 0 use codes 0, 1, 2 and 3 and leave
                                            // AlarmCount at 4. Distinct codes keep the alarms from
                                            // replacing one another's PendingIntent.
                                            int requestCode = prefs.getInt("AlarmCount",0);
                                            editor.putInt("AlarmCount",requestCode+1);
                                            editor.apply();
                                            calendar.set(Calendar.HOUR_OF_DAY,shiftList.get(i).getStartHrs());
                                            calendar.set(Calendar.MINUTE, shiftList.get(i).getStartMins());
                                            intent.putExtra("StartEnd","Start");
                                            intent.putExtra("shiftName",shiftList.get(i).getName());
                                            intent.putExtra("Time",shiftList.get(i).getStartHrs()+":"+shiftList.get(i).getStartMins() );
                                            pendingIntent = PendingIntent.getBroadcast(buttonView.getContext().getApplicationContext(), requestCode, intent, 0);
                                            Log.d("HomeActivity", "abc: "+pendingIntent);
                                            // RTC_WAKEUP uses wall clock time and wakes the
                                            // device. INTERVAL_DAY repeats the alarm roughly
                                            // daily, and the inexact form lets the system shift
                                            // the delivery time.
                                            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                                            intentArray.add(pendingIntent);
                                        } else {
                                            int requestCode = prefs.getInt("AlarmCount",0);
                                            editor.putInt("AlarmCount",requestCode+1);
                                            editor.apply();
                                            // The end time is start plus duration, and the lenient
                                            // Calendar carries any overflow. For example, start
                                            // 9:30 with a duration of 8 h 45 min sets hour 17 and
                                            // minute 75, which Calendar rolls to 18:15.
                                            calendar.set(Calendar.HOUR_OF_DAY,shiftList.get(i).getStartHrs()+shiftList.get(i).getDurationHrs());
                                            calendar.set(Calendar.MINUTE, shiftList.get(i).getStartMins()+shiftList.get(i).getDurationMins());
                                            intent.putExtra("StartEnd","End");
                                            intent.putExtra("shiftName",shiftList.get(i).getName());
                                            intent.putExtra("Time",shiftList.get(i).getStartHrs()+":"+shiftList.get(i).getStartMins() );
                                            pendingIntent = PendingIntent.getBroadcast(buttonView.getContext().getApplicationContext(), requestCode, intent, 0);
                                            Log.d("HomeActivity", "abc: "+pendingIntent);
                                            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

                                        }


                                    }

                                }

                            }
                            else {
                                // Turning the switch back off stores AlertsOn false again.
                                alarmSwitch.setChecked(false);
                                if(isAdded()) Toast.makeText(getActivity(),RetrofitClientInstance.errorMessage(response),Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            alarmSwitch.setChecked(false);
                            if(isAdded()) Toast.makeText(getActivity(),"Could not reach the server",Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                else{
                    // The preference is written first, so AlertsOn is false even when there are no
                    // codes to cancel.
                    editor.putBoolean("AlertsOn",false);
                    editor.apply();
                    alarmSwitch.setChecked(isChecked);
                    // A count of zero means nothing is recorded as scheduled, so the cancel loop
                    // and the reset are both skipped.
                    int count =prefs.getInt("AlarmCount",0);
                    Log.d("HomeActivity", "onCheckedChanged: ");
                    if(count!=0){
                        // request codes 0..AlarmCount-1 were used when the alarms were scheduled
                        for(int i=0;i<count;i++){
                            Intent intent = new Intent(getActivity().getApplicationContext(), NotificationReceiver.class);
                            // PendingIntent matching compares the request code and the Intent's
                            // target but ignores extras. A bare Intent to NotificationReceiver
                            // with the same code therefore finds the alarm scheduled with the
                            // shift extras.
                            pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(),i, intent, 0);
                            Log.d("HomeActivity", "abc: "+pendingIntent);
                            // Both the PendingIntent and the AlarmManager entry are cancelled for
                            // each code.
                            pendingIntent.cancel();
                            alarmManager.cancel(pendingIntent);
                        }
                        // The counter restarts at zero, so the next scheduling reuses codes
                        // starting from 0.
                        editor.putInt("AlarmCount",0);
                        editor.apply();
                    }

                }

            }
        });

        btnTz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle b = new Bundle();
                // The picker is given the current time in milliseconds (toMillis(false), so the
                // daylight saving flag is not ignored) and the device's current zone id as its
                // starting event time and zone.
                Time t = new Time();
                t.setToNow();
                b.putLong("bundle_event_start_time", t.toMillis(false));
                b.putString("bundle_event_time_zone", t.timezone);
                TimeZonePickerDialogFragment timeZonePickerDialogFragment = new TimeZonePickerDialogFragment();
                timeZonePickerDialogFragment.setArguments(b);
                // The selection comes back through onTimeZoneSet on this fragment.
                timeZonePickerDialogFragment.setOnTimeZoneSetListener(SettingsFragment.this);
                timeZonePickerDialogFragment.show(fm, "timeZonePickerDialogFragment");
            }
        });
        btnChangeTCPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToFragment(new ChangeTCPassFragment(),true);
            }
        });
    btnChangePass.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goToFragment(new ChangePassFragment(),true);
        }
    });
        btnChangeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToFragment(new ChangeEmailFragment(),true);
            }
        });


    }
    /**
     * Replaces whatever fills fragment_container with the given screen. When addToBackStack is
     * true, Back returns to this settings screen.
     */
    private void goToFragment(Fragment fragment, boolean addToBackStack){
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if(addToBackStack){
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onTimeZoneSet(TimeZoneInfo tzi) {
        // Sends {"tz": <chosen zone id>}. A 200 answer shows the id and its GMT offset name; any
        // other code or a failure shows nothing.
        JsonObject param= new JsonObject();
        param.add("tz",new JsonPrimitive(tzi.mTzId));
        // Uses the networkController kept in the field, which onActivityCreated has already set by
        // the time the picker can be opened.
        networkController.postTz("Bearer "+prefs.getString("token",null),prefs.getString("email",null),param).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.d("HomeActivity", "onResponse: "+response);
                if(response.code()==200){
                    Toast.makeText(getActivity(),"Timezone set to " + tzi.mTzId + " (" + tzi.getGmtDisplayName(getActivity()) + ")",
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }
}
