/*
 * Receives Firebase Cloud Messaging events and turns data payloads into stored and displayed
 * notifications. A new token is posted to the server together with the device's ANDROID_ID. Each
 * data message is appended to the JSON list kept under "notifs" in preferences. Unless the user
 * switched notifications off, notification() builds the system notification. notification() also
 * handles "Admin Log" messages from another device by deleting this device's token on the server
 * and then wiping local session state on a background thread. Preferences, the editor and the
 * alarm manager are fields that these methods reassign and share.
 */
package com.dralezo.timeaccess;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SbjMessagingService extends FirebaseMessagingService {

    public static final String TAG = "SbjMessagingService";

    /**
     * Read when the service instance is constructed, through the application-wide context from
     * SBJRealtime rather than the service's own context.
     */
    String android_id = Settings.Secure.getString(SBJRealtime.getContext().getContentResolver(),
            Settings.Secure.ANDROID_ID);
    Gson gson = new Gson();
    TinyDB tinyDB;
    PendingIntent pendingIntent;
    AlarmManager alarmManager;
    SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Firebase calls this when the registration token changes, so the server is updated every
        // time a new token is issued.
        sendTokenToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        prefs = SBJRealtime.getContext().getSharedPreferences(SBJRealtime.getContext()
                .getResources().getString(R.string.prefs), MODE_PRIVATE);

        // Stored notifications are a JSON array of string maps. Gson returns null for the
        // empty-string default, which is why null is replaced by a new list below.
        List<Map<String, String>> notificationList = gson.fromJson(prefs.getString("notifs", ""),
                new TypeToken<List<Map<String, String>>>() {
                }.getType());

        if (notificationList == null) {
            notificationList = new ArrayList<>();
        }

        Log.d(TAG, "From: "	+ remoteMessage.getFrom());

        editor = getSharedPreferences(SBJRealtime.getContext().getResources().getString(R.string.prefs), MODE_PRIVATE).edit();
        // Check	if	message	contains	a	data payload.
        if	(remoteMessage.getData().size()	> 0)	{
            Log.d(TAG,	"Message data payload:	"	+	remoteMessage.getData());
            // Every data message is added in memory, but the list is written back only when the
            // title lacks "New Message", so chat messages are not kept in the stored history.
            notificationList.add(remoteMessage.getData());
            if (!remoteMessage.getData().get("title").contains("New Message")) {
                editor.putString("notifs", gson.toJson(notificationList));
                editor.apply();
            }
            // The "notification" preference defaults to true. When it is false, nothing is shown
            // and the Admin Log handling in notification() does not run either.
            if (prefs.getBoolean("notification",true)) {
                notification(remoteMessage.getData(), remoteMessage.getData().get("device_id"), SBJRealtime.getContext());
            }
        }

        // Check	if	message	contains	a	notification payload.
        if	(remoteMessage.getNotification()	!= null)	{
            Log.d(TAG, "Message NotificationList Body: "	+	remoteMessage.getNotification().getBody());
        }


    }

    /**
     * Posts the token and ANDROID_ID with the stored bearer token and email. The result is only
     * logged; a failed upload is not retried here.
     */
    public void sendTokenToServer(final String token) {
        prefs = SBJRealtime.getContext().getSharedPreferences(SBJRealtime.getContext()
                .getResources().getString(R.string.prefs), MODE_PRIVATE);
        NetworkController networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("fcm_token", new JsonPrimitive(token));
        jsonObject.add("device_id", new JsonPrimitive(android_id));
        Log.d(TAG, "sendTokenToServer: " + android_id);
        networkController.setToken("Bearer " + prefs.getString("token", null), prefs.getString("email", null), jsonObject)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The message is logged only when the HTTP code is 200 and the body's "ok"
                        // field is true.
                        if (response.code() == 200 && response.body().get("ok").getAsBoolean()) {
                            Log.d(TAG, "onResponse: " + response.body().get("message").getAsString());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.d(TAG, "onFailure: " + t.getMessage());
                    }
                });
    }

    public void notification(Map<String, String> data, final String devId, Context context) {
        String notificationTitle = data.get("title"),
                notificationBody = data.get("body");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Log.d(TAG, "notification: " + devId);

        // The ID comes from the current time to the second, so two notifications posted within the
        // same second share an ID, and the later one replaces the earlier.
        int notificationId = createID();
        String id = getResources().getString(R.string.app_name);
        CharSequence name = getResources().getString(R.string.app_name);
        // Notification channels exist only from Android O. The channel ID and name both use the
        // app name, so all notifications share one high-importance channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
        String notificationAction = null;
        // Titles other than chat messages become readable labels. Non-letters are stripped, then a
        // space is inserted before each capital except the first. For example, "New_User!" becomes
        // "NewUser" and then "New User".
        if (!notificationTitle.contains("New Message")) {
            //Replace all non alphabetical characters
            String notifTitle = notificationTitle.
                    replaceAll("[^A-Za-z]", "");

            //to add spaces between camelcase
            notificationAction = notifTitle.replaceAll("(?!^)([A-Z])", " $1");
        } else if (notificationTitle.contains("New Message")) {
            notificationAction = notificationTitle;
        }
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, id)
                        .setSmallIcon(R.drawable.ic_stat_ta)
                        .setContentTitle(notificationAction)
                        .setContentText(notificationBody)
                        .setLights(Color.YELLOW, 500, 5000)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationBody))
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // The label picks the tap target: "New User" opens UnregisteredUsersActivity, chat titles
        // open Connect, and everything else opens NotificationList. All three use request code 0.
        if (notificationAction.equals("New User")) {
            notificationBuilder.setContentIntent(PendingIntent
                    .getActivity(SBJRealtime.getContext(), 0,
                            new Intent(SBJRealtime.getContext(), UnregisteredUsersActivity.class), 0));
        } else if (notificationAction.contains("New Message")) {
            notificationBuilder.setContentIntent(PendingIntent
                    .getActivity(SBJRealtime.getContext(), 0,
                            new Intent(SBJRealtime.getContext(), Connect.class), 0));
        } else {
            notificationBuilder.setContentIntent(PendingIntent
                    .getActivity(SBJRealtime.getContext(), 0,
                            new Intent(SBJRealtime.getContext(), NotificationList.class), 0));
        }

        tinyDB = new TinyDB(getApplicationContext());
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        //If admin log notification received from another device, log out the user from that device
        if (notificationTitle.contains("Admin Log")
                && devId != null
                && prefs.getString("device_id", null) != null
                && !prefs.getString("device_id", null).equals(devId)) {

            JsonObject jsonObject = new JsonObject();
            jsonObject.add("device_id", new JsonPrimitive(Settings.Secure.getString(SBJRealtime.getContext()
                    .getContentResolver(), Settings.Secure.ANDROID_ID)));
            NetworkController controller = RetrofitClientInstance.getRetrofitInstance()
                    .create(NetworkController.class);
            // The local wipe starts in onResponse whatever the HTTP code is; only a transport
            // failure in onFailure skips it.
            controller.deleteFCMToken("Bearer " + prefs.getString("token", null),
                    prefs.getString("email", null),
                    android_id).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    Log.d(TAG, "onResponse: " + response);

                    // The Firebase token and instance-ID deletions are blocking calls that throw
                    // IOException, so the whole wipe runs off the main thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FirebaseInstanceId.getInstance()
                                        .deleteToken(
                                                FirebaseInstanceId.getInstance().getId(),
                                                FirebaseMessaging.INSTANCE_ID_SCOPE);
                                FirebaseInstanceId.getInstance().deleteInstanceId();

                                prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
                                editor = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE).edit();
                                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                                // Alarms were registered with request codes 0 to AlarmCount-1 for
                                // NotificationReceiver. Rebuilding the same intent with each code
                                // matches those PendingIntents so they can be cancelled.
                                int alarmCount = prefs.getInt("AlarmCount", 0);
                                Log.d(TAG, "onCheckedChanged: ");
                                if (alarmCount != 0) {
                                    for (int i = 0; i < alarmCount; i++) {
                                        Intent alarmIntent = new Intent(getApplicationContext(), NotificationReceiver.class);
                                        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), i, alarmIntent, 0);
                                        pendingIntent.cancel();
                                        alarmManager.cancel(pendingIntent);
                                    }
                                }

                                // The notification history and email are read before clear(),
                                // because clear() erases them. They are then saved back as
                                // "old_notif" and "old_email".
                                List<Map<String, String>> notificationList =
                                        gson.fromJson(prefs.
                                                        getString("notifs", ""),
                                                new TypeToken<List<Map<String, String>>>() {
                                                }.getType());

                                String oldEmail = prefs.getString("email", null);
                                // This apply commits the wipe before the saved values are put back
                                // with a second apply.
                                editor.clear();
                                editor.apply();
                                tinyDB.clear();

                                editor.putString("old_email", oldEmail);
                                if (notificationList != null && notificationList.size() > 0) {
                                    editor.putString("old_notif", gson.toJson(notificationList));
                                }
                                editor.apply();
                                // Stops the periodic job registered under the unique name "Device
                                // Status".
                                WorkManager.getInstance(getApplicationContext()).
                                        cancelUniqueWork("Device Status");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.d(TAG, "onFailure: " + t.getMessage());
                }
            });
        }

        // The alert is posted and the device vibrates for 500 ms only when no chat screen has set
        // "chatactive" and the message is not an Admin Log message.
        if (!prefs.getBoolean("chatactive", false) && !notificationTitle.contains("Admin Log")) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }


    }

    /**
     * Formats the current time as day, hour, minute and second. For example, the 7th at 14:05:09
     * gives "07140509", which parses to 7140509. The largest value, 31235959, fits in an int.
     */
    public int createID() {
        Date now = new Date();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat fr = new SimpleDateFormat("ddHHmmss", Locale.FRENCH);
        return Integer.parseInt(fr.format(now));
    }

}
