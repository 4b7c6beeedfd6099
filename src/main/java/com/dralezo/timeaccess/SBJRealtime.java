package com.dralezo.timeaccess;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The Application: keeps the application Context for code that has none of its own, and creates
 * the notification channels the app posts to.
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
            // "timeaccess": shift start/end alerts (NotificationReceiver). The app name: pushes
            // and device status (SbjMessagingService, StatusService, which also create it).
            String appName = getString(R.string.app_name);
            manager.createNotificationChannel(new NotificationChannel("timeaccess",
                    "Shift alerts", NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel(appName, appName,
                    NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
