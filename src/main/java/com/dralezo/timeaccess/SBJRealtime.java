package com.dralezo.timeaccess;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The Application: keeps the application Context for code that has none of its own, and creates
 * the notification channel for shift alerts.
 */
public class SBJRealtime extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // "timeaccess": shift start/end alerts (NotificationReceiver).
            manager.createNotificationChannel(new NotificationChannel("timeaccess",
                    "Shift alerts", NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
