/*
 * Lets a signed-in user change their password in two server steps and then forces a fresh login. A
 * click shows a progress dialog and sends the stored email with the typed current password to the
 * login endpoint. Only when that reply is 200 with ok true are the new password and its
 * confirmation checked and sent to resetPass with the stored device_id. After a successful reset,
 * the OK button of a non-cancellable dialog logs the user out. It drops the push token on the
 * server and in Firebase, cancels notification alarms, wipes stored preferences except the email
 * and saved notifications, stops background work and restarts MainActivity.
 */
package com.dralezo.timeaccess;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePassFragment extends Fragment {
    /**
     * Current password, new password and confirmation inputs, bound in onActivityCreated.
     */
    EditText etCpass,etPass,etConfirm;
    /**
     * App preferences holding the session; email, token, device_id, AlarmCount and notifs are all
     * read from here.
     */
    SharedPreferences prefs;
    /**
     * Only assigned during logout, where it wipes the preferences and then writes part of them
     * back.
     */
    SharedPreferences.Editor editor;
    /**
     * Trimmed new password and confirmation, captured when the login reply arrives rather than
     * when the button is pressed.
     */
    String pass,confirm;
    Button btnSave;
    /**
     * Shown on click and dismissed on each reply or failure path below.
     */
    ProgressDialog progressDialog;
    /**
     * Used during logout to copy the stored notification list into old_notif.
     */
    Gson gson=new Gson();
    AlertDialog alertDialog;
    /**
     * Reused for each alarm request code while alarms are cancelled at logout.
     */
    PendingIntent pendingIntent;
    AlarmManager alarmManager;
    /**
     * Second local store, cleared together with the preferences at logout.
     */
    TinyDB tinyDB;
    /**
     * Retrofit service built once in onActivityCreated for the login and resetPass calls; the
     * logout token deletion builds its own.
     */
    NetworkController networkController;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout only; the views are looked up in onActivityCreated, once the view
        // exists.
        return inflater.inflate(R.layout.fragment_changepass,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is non-null here because onCreateView has already returned the inflated layout.
        View view=getView();
        progressDialog=new ProgressDialog(getContext());
        progressDialog.setMessage("Password change in progress");
        etCpass=view.findViewById(R.id.etCpass);
        etPass=view.findViewById(R.id.etpass);
        prefs=getActivity().getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        etConfirm=view.findViewById(R.id.etconfirm);
        btnSave=view.findViewById(R.id.button3);
        tinyDB=new TinyDB(getContext());
        networkController= RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A dialog cannot be shown for an activity that is finishing, so the show is
                // skipped then, but the request still goes out.
                if(!getActivity().isFinishing()) {
                    progressDialog.show();
                }
                JsonObject jsonObject=new JsonObject();
                // The current password is checked by a login call with the stored email, before
                // any check on the new password runs.
                jsonObject.add("email", new JsonPrimitive(prefs.getString("email",null)));
                jsonObject.add("password",new JsonPrimitive(etCpass.getText().toString()));
                networkController.login(jsonObject).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {


                        // Only a 200 reply carrying ok true lets the change go on; ok false and a
                        // 401 both mark the current password invalid, and any other code shows the
                        // server's error.
                        if(response.code()==200){
                            if(response.body().get("ok").getAsBoolean()){
                                pass=etPass.getText().toString().trim();
                                confirm=etConfirm.getText().toString().trim();
                                // The trimmed length must exceed 6, so "abcdef" (6 characters) is
                                // rejected and "abcdefg" (7) passes.
                                if(pass.length()>6) {
                                    if (pass.equals(confirm)) {
                                        JsonObject jsonObject=new JsonObject();
                                        // The reset request carries the same stored email, the new
                                        // password and the device_id saved in preferences.
                                        jsonObject.add("email",new JsonPrimitive(prefs.getString("email",null)));
                                        jsonObject.add("password",new JsonPrimitive(pass));
                                        jsonObject.add("device_id",new JsonPrimitive(prefs.getString("device_id",null)));
                                        networkController.resetPass(jsonObject).enqueue(new Callback<JsonObject>() {
                                            @Override
                                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                // The user may have left the screen before the reply came.
                                                if (!isAdded()) return;
                                                Log.d("TAG", "onResponse: "+response.code());
                                                // Only 200 counts as success; on it the fields are
                                                // cleared and a dialog is shown whose OK ends the
                                                // session.
                                                if (response.code() == 200) {
                                                    if(progressDialog!=null){
                                                        if(progressDialog.isShowing()){
                                                            progressDialog.dismiss();
                                                        }
                                                    }
                                                    etCpass.setText("");
                                                    etPass.setText("");
                                                    etConfirm.setText("");
                                                    alertDialog = new AlertDialog.Builder(getContext()).create();

                                                    String appName = getResources().getString(R.string.app_name);
                                                    alertDialog.setTitle(appName);
                                                    alertDialog.setMessage("Password changed successfully");
                                                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                                            new DialogInterface.OnClickListener() {
                                                                // Runs only from this button, since the dialog
                                                                // cannot be cancelled any other way.
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    // Log out: drop the push token, cancel alarms and clear the stored session
                                                                    RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class)
                                                                            .deleteFCMToken("Bearer "+prefs.getString("token",null),prefs.getString("email",null),android.provider.Settings.Secure.getString(SBJRealtime.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)).enqueue(new Callback<JsonObject>() {
                                                                        // Both callbacks are empty, so the reply is ignored
                                                                        // and logout goes on whether the server call
                                                                        // succeeds or fails.
                                                                        @Override
                                                                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                                                                        }

                                                                        @Override
                                                                        public void onFailure(Call<JsonObject> call, Throwable t) {

                                                                        }
                                                                    });
                                                                    // The Firebase token and instance deletions block on
                                                                    // network I/O, so they run on a separate thread;
                                                                    // their failures are only printed.
                                                                    new Thread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                FirebaseInstanceId.getInstance().deleteToken(FirebaseInstanceId.getInstance().getId(),"FCM");
                                                                                FirebaseInstanceId.getInstance().deleteInstanceId();
                                                                            } catch (IOException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    }).start();
                                                                    prefs=getActivity().getSharedPreferences(getResources().getString(R.string.prefs),Context.MODE_PRIVATE);
                                                                    editor=getActivity().getSharedPreferences(getResources().getString(R.string.prefs),Context.MODE_PRIVATE).edit();
                                                                    alarmManager=(AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
                                                                    // Alarms are cancelled by rebuilding a
                                                                    // NotificationReceiver PendingIntent for each
                                                                    // request code from 0 to AlarmCount-1; AlarmCount 3
                                                                    // cancels codes 0, 1 and 2, and 0 skips the loop.
                                                                    int count=prefs.getInt("AlarmCount",0);
                                                                    if(count!=0) {
                                                                        for (int i = 0; i < count; i++) {
                                                                            Intent intent = new Intent(getContext(), NotificationReceiver.class);
                                                                            pendingIntent = PendingIntent.getBroadcast(getContext(), i, intent, 0);
                                                                            pendingIntent.cancel();
                                                                            alarmManager.cancel(pendingIntent);
                                                                        }
                                                                    }
                                                                    // The notification list and email are read before
                                                                    // the clear, because the clear removes them; they
                                                                    // are written back afterwards as old_notif and
                                                                    // old_email.
                                                                    List<Map<String,String>> storedNotifs=gson.fromJson(prefs.getString("notifs", ""), new TypeToken<List<Map<String, String>>>(){}.getType());
                                                                    String email=prefs.getString("email",null);
                                                                    // The clear is applied first, so the puts that
                                                                    // follow are all that remain in the preferences.
                                                                    editor.clear();
                                                                    editor.apply();
                                                                    tinyDB.clear();
                                                                    editor.putString("old_email",email);
                                                                    // old_notif is written only when a non-empty list
                                                                    // was read; a null parse result counts as nothing
                                                                    // stored.
                                                                    if(storedNotifs!=null&&storedNotifs.size()>0){
                                                                        editor.putString("old_notif",gson.toJson(storedNotifs));
                                                                    }
                                                                    editor.apply();
                                                                    // Stops the unique work registered under this name
                                                                    // so it no longer runs after logout.
                                                                    WorkManager.getInstance(getContext()).cancelUniqueWork("Device Status");
                                                                    // MainActivity is started before this activity
                                                                    // finishes, so the app carries on in MainActivity
                                                                    // once this screen closes.
                                                                    startActivity(new Intent(getContext(),MainActivity.class));
                                                                    Toast.makeText(getContext(),"Logged Out",Toast.LENGTH_LONG).show();
                                                                    getActivity().finish();
                                                                }
                                                            });
                                                    // With both cancel routes turned off, OK is the only
                                                    // way to close the dialog.
                                                    alertDialog.setCanceledOnTouchOutside(false);
                                                    alertDialog.setCancelable(false);
                                                    if(!getActivity().isFinishing()){
                                                        alertDialog.show();
                                                    }

                                                }
                                                else {
                                                    // Reset rejected; the toast text comes from
                                                    // RetrofitClientInstance.errorMessage applied to the
                                                    // response.
                                                    progressDialog.dismiss();
                                                    Toast.makeText(getContext(), RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                                // The reset call got no reply; the toast is skipped
                                                // once the fragment is detached.
                                                progressDialog.dismiss();
                                                if (isAdded()) Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    else {
                                        // A mismatch is reported on the confirmation field and no
                                        // reset request is sent.
                                        if(progressDialog!=null){
                                            if(progressDialog.isShowing()){
                                                progressDialog.dismiss();
                                            }
                                        }
                                        etConfirm.setError("Passwords do not match");
                                    }
                                }
                                else {
                                    // Too short: the error goes on the new-password field and
                                    // nothing is sent.
                                    if(progressDialog!=null){
                                        if(progressDialog.isShowing()){
                                            progressDialog.dismiss();
                                        }
                                    }
                                    etPass.setError("Password must be greater than 6 characters");
                                }
                            }
                            else {
                                progressDialog.dismiss();
                                etCpass.setError("Invalid password");
                            }
                        }
                        else if(response.code()==401){
                            if(progressDialog!=null){
                                if(progressDialog.isShowing()){
                                    progressDialog.dismiss();
                                }
                            }
                            etCpass.setError("Invalid password");
                        }
                        else {
                            progressDialog.dismiss();
                            if (isAdded()) Toast.makeText(getContext(), RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // The login call got no reply; the cause is logged three ways before the
                        // user is told.
                        Log.d("TAG", "onFailure: "+t.getMessage());
                        Log.d("TAG", "onFailure: "+t.getCause());
                        Log.d("TAG", "onFailure: "+t.getLocalizedMessage());
                        progressDialog.dismiss();
                        if (isAdded()) Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
