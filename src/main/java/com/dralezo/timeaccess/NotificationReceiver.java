/*
 * Turns a shift start or end broadcast into a high-priority status notification. onReceive builds
 * the message from the "StartEnd" and "shiftName" extras and posts it on the "timeaccess" channel
 * under the app name. createID supplies a notification id derived from the current time.
 */
package com.dralezo.timeaccess;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = "";

        // Only "Start" and "End" produce text; any other value leaves the message empty, yet a
        // notification is still posted.
        if (intent.getStringExtra("StartEnd").equals("Start")) {
            msg = intent.getStringExtra("shiftName") + " shift started";
            Log.d("TAG", "onReceive: " + intent.getStringExtra("shiftName") + msg);
        } else if (intent.getStringExtra("StartEnd").equals("End")) {
            msg = intent.getStringExtra("shiftName") + " shift ended";
            Log.d("TAG", "onReceive: " + intent.getStringExtra("shiftName") + msg);
        }


        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String sub = context.getResources().getString(R.string.app_name);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "timeaccess")
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_stat_ta)
                .setContentTitle(sub)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // Two broadcasts within the same millisecond get the same id, so the second notification
        // replaces the first.
        manager.notify(createID(), mBuilder.build());


    }

    // the timestamp can exceed the int range, so it is parsed as long and truncated
    private int createID() {
        Date now = new Date();
        // Example: day 31 at 23:59:59.999 formats as "31235959999", above Integer.MAX_VALUE, so
        // the cast keeps only its low 32 bits. The fixed locale keeps the digits parseable on any
        // device.
        long id = Long.parseLong(new SimpleDateFormat("ddHHmmssSS", Locale.FRENCH).format(now));
        Log.d("LocationsActivity", "createID: " + id);
        return (int) id;
    }
}
