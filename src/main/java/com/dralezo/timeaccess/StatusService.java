/*
 * A WorkManager job that asks the server when the user's device last reported, and posts at most
 * one "Device Status" notification per offline spell. doWork reads the email from preferences,
 * enqueues getStatus and returns success at once, so the reply is handled later in the callback.
 * The "notifiedOnce" preference links runs together. "NO" means an offline alert may be shown,
 * "YES" means one has been shown, and an online reply sets it back to "NO".
 */
package com.dralezo.timeaccess;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;

public class StatusService extends Worker {

    private static final String TAG = "StatusService";
    NetworkController networkController;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Boolean status;
    /**
     * Text of the notification. It becomes "Offline" only on the offline paths below, and replies
     * other than 200 and 404 leave it unchanged.
     */
    String message = "Online";
    Context c;

    public StatusService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        c = context;
    }

    @Override
    public Result doWork() {

        Log.d("TAG", "doWork: i am working");
        prefs = c.getSharedPreferences(c.getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        // Reader and editor for the same preferences file. Values written through apply are
        // visible to the later reads in the callback.
        editor = c.getSharedPreferences(c.getResources().getString(R.string.prefs), Context.MODE_PRIVATE).edit();

        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        networkController.getStatus(prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {

                Log.d(TAG, "onResponse: " + response);

                if(response.code() == 200) {
                    Log.d(TAG, "onResponse: " + response.body());

                    // ts is in seconds and is compared with the current time, also in seconds.
                    long ts = response.body().get("ts").getAsLong();
                    Log.d(TAG, "onResponse: "+ts+": "+(System.currentTimeMillis()/1000));

                    // A report less than 60 seconds old counts as online. With now at 1000, ts 950
                    // gives 50 (online) and ts 900 gives 100 (offline). Going online re-arms the
                    // alert by writing "NO".
                    if((System.currentTimeMillis()/1000) - ts < 60){
                        message = "Online";
                        editor.putString("notifiedOnce", "NO");
                        editor.apply();
                    }else{
                        // If the key has never been written, the default matches and the key
                        // becomes "NO", so a first offline reading can alert. An existing "YES" is
                        // left alone, which suppresses repeat alerts.
                        if(prefs.getString("notifiedOnce", "JordanPike").equals("JordanPike")){
                            editor.putString("notifiedOnce", "NO");
                            editor.apply();
                        }
                        message = "Offline";
                    }
                }
                else if(response.code() == 404){
                    // A 404 marks the device offline without writing the key, so it alerts only if
                    // the key already reads "NO".
                    message = "Offline";
                }

                int NOTIFICATION_ID = createID();
                // The app name serves as both the channel id and the channel name.
                String CHANNEL_ID = c.getResources().getString(R.string.app_name);
                String name = c.getResources().getString(R.string.app_name);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_ta).setContentTitle("Device Status")
                        .setContentText(message)
                        .setLights(Color.YELLOW, 500, 5000)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setColor(ContextCompat.getColor(c, R.color.colorPrimary));

                Log.d(TAG, "onResponse: "+message+": "+prefs.getString("notifiedOnce", "JordanPike"));
                // Notifies only when offline and the key reads "NO", then writes "YES" so later
                // offline runs stay quiet until an online reply resets it. A missing key reads as
                // "NA" here and never notifies.
                if(message.equals("Offline") && prefs.getString("notifiedOnce", "NA").equals("NO")){
                    notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                    editor.putString("notifiedOnce", "YES");
                    editor.apply();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
            }
        });

        // Returned before the network reply arrives, because enqueue is asynchronous. This worker
        // never reports failure or retry.
        return Result.success();
    }

    /**
     * Builds an id from the day of month, hour, minute and second. Day 05 at 14:30:59 gives
     * "05143059", which parses to 5143059. The largest value, 31235959, fits in an int. Two runs
     * in the same second get the same id.
     */
    private int createID(){
        Date now = new Date();
        int id = Integer.parseInt(new SimpleDateFormat("ddHHmmss",  Locale.FRENCH).format(now));
        return id;
    }
}
