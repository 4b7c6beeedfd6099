package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

/** Job 5: the daily shift alerts that SettingsFragment's alarms fire. */
public class NotificationReceiverTest extends AppTestBase {

    /** Fires the broadcast an alarm set by SettingsFragment carries. */
    private void fireAlarm(int requestCode, String startEnd) throws Exception {
        Intent intent = new Intent(app, NotificationReceiver.class);
        intent.putExtra("StartEnd", startEnd);
        intent.putExtra("shiftName", "Morning");
        intent.putExtra("Time", "9:30");
        PendingIntent.getBroadcast(app, requestCode, intent, 0).send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shiftStartAndEndArePostedOnTheShiftChannel() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("timeaccess"));

        fireAlarm(0, "Start");
        Notification n = takeNotification();
        assertEquals("timeaccess", n.getChannelId());
        assertEquals(app.getString(R.string.app_name), title(n));
        assertEquals("Morning shift started", text(n));

        fireAlarm(1, "End");
        assertEquals("Morning shift ended", text(takeNotification()));
    }
}
