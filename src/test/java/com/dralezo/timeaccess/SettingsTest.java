/*
 * Robolectric tests for SettingsFragment as opened inside HomeActivity. switch11 stores the
 * notification pref. switch22 keeps the autoApprove pref and the account's auto_approve_mp in
 * step, and it is refused while manual punches are still pending. switch44 schedules a start alarm
 * and an end alarm for each shift, aimed at NotificationReceiver, and cancels them when switched
 * off. btnTz opens a time zone picker whose choice is sent to the account. Replies arrive
 * asynchronously, so the tests wait on toasts, prefs or alarm counts. The failure tests either
 * expire the token or stop the backend, then check that the switch falls back off and no progress
 * dialog is left showing.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The switches and the time zone on SettingsFragment, opened from HomeActivity. */
public class SettingsTest extends AppTestBase {

    /**
     * The pending fragment transaction is run at once, so the fragment's switches can be found by
     * findViewById as soon as this returns.
     */
    private HomeActivity openSettings() {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.btnSettings);
        home.getSupportFragmentManager().executePendingTransactions();
        return home;
    }

    @Test
    public void notificationSwitchIsStored() {
        // commit() writes synchronously, so the fragment reads true when it is created.
        prefs().edit().putBoolean("notification", true).commit();
        HomeActivity home = openSettings();
        Switch sw = home.findViewById(R.id.switch11);
        assertTrue(sw.isChecked());
        // Each click writes the pref straight away, with no waiting. Each getBoolean default is
        // the opposite of the expected value, so a key that was never written would fail the
        // check.
        sw.performClick();
        assertFalse(prefs().getBoolean("notification", true));
        sw.performClick();
        assertTrue(prefs().getBoolean("notification", false));
    }

    /**
     * A fresh RequestsActivity is built on every call, so the card's visibility reflects the
     * auto-approve state at that moment. The card is hidden while auto-approve is on.
     */
    private boolean manualPunchCardShown() {
        RequestsActivity r = Robolectric.buildActivity(RequestsActivity.class).setup().get();
        return r.findViewById(R.id.btnReqManualPunch).getVisibility() == View.VISIBLE;
    }

    @Test
    public void autoApproveIsRefusedWhilePunchesWaitAndOtherwiseSet() {
        // Seeding auto-approve as on makes switch22 start checked.
        account().addProperty("auto_approve_mp", true);
        HomeActivity home = openSettings();
        Switch sw = home.findViewById(R.id.switch22);
        assertTrue(sw.isChecked());
        assertFalse(manualPunchCardShown());
        sw.performClick();
        // Turning auto-approve off needs no pending check; the test just waits for the pref to
        // drop.
        waitFor(() -> !prefs().getBoolean("autoApprove", true));
        assertFalse(account().get("auto_approve_mp").getAsBoolean());
        assertTrue(manualPunchCardShown());

        // The seed holds three pending manual punches.
        sw.performClick();
        assertEquals("Please accept or reject the current pending punch requests to enable auto approve requests",
                message(waitForDialog()));
        assertFalse(sw.isChecked());
        assertFalse(prefs().getBoolean("autoApprove", true));
        assertFalse(account().get("auto_approve_mp").getAsBoolean());

        // Every manual punch without a status is given status 1. After that none is pending, and
        // the next flip is accepted.
        for (JsonElement p : backend.state().getAsJsonArray("manual_punches"))
            if (!p.getAsJsonObject().has("status")) p.getAsJsonObject().addProperty("status", 1);
        sw.performClick();
        waitFor(() -> prefs().getBoolean("autoApprove", false));
        assertTrue(account().get("auto_approve_mp").getAsBoolean());
        assertFalse(manualPunchCardShown());
    }

    /** Flips the switch; once the message shows, no progress dialog is left and the switch is off. */
    private static void flipAndSee(Switch sw, String message) {
        // Clearing the toasts first makes waitForToast wait for this flip's own message.
        ShadowToast.reset();
        sw.performClick();
        waitForToast(message);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(sw.isChecked());
    }

    @Test
    public void autoApproveThatCannotBeSetIsToldAndTurnedBackOff() throws Exception {
        // The pending punches are cleared first, so the failures below come only from the token
        // and from the server.
        for (JsonElement p : backend.state().getAsJsonArray("manual_punches"))
            if (!p.getAsJsonObject().has("status")) p.getAsJsonObject().addProperty("status", 1);
        HomeActivity home = openSettings();
        Switch sw = home.findViewById(R.id.switch22);
        settle();
        String token = account().get("token").getAsString();
        // The backend refuses the "expired" token, which produces "Unauthorized".
        account().addProperty("token", "expired");
        ShadowToast.reset();
        sw.performClick();
        waitForToast("Unauthorized");
        // The check for pending requests is refused.
        flipAndSee(sw, "Unauthorized");

        // The check passes, then the post can't reach the server.
        account().addProperty("token", token);
        settle();
        sw.performClick();
        answered();
        backend.stop();
        // The toasts are reset only after the first reply has come in, so the toast awaited next
        // belongs to the post that fails.
        ShadowToast.reset();
        waitForToast("Could not reach the server");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(sw.isChecked());
        // The check itself can't reach it.
        flipAndSee(sw, "Could not reach the server");
        // None of the failed attempts stored auto-approve on the account.
        assertFalse(account().get("auto_approve_mp").getAsBoolean());
    }

    @Test
    public void leavingBeforeTheRepliesIsSafeAndAlertsAreStillSet() {
        // With autoApprove off, the switch22 click starts the auto-approve requests. The fragment
        // is then popped before their replies arrive, and those late replies must leave the pref
        // false.
        prefs().edit().putBoolean("autoApprove", false).commit();
        HomeActivity home = openSettings();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ((Switch) home.findViewById(R.id.switch22)).performClick();
        ((Switch) home.findViewById(R.id.switch44)).performClick();
        // popBackStackImmediate returns true only when something was popped, which proves the
        // fragment was on the back stack.
        assertTrue(home.getSupportFragmentManager().popBackStackImmediate());
        settle();
        // Six alarms means a start and an end alarm for each of the three seeded shifts, still set
        // even though the fragment was left.
        assertEquals(6, shiftAlarms(alarms).size());
        assertTrue(prefs().getBoolean("AlertsOn", false));
        assertFalse(prefs().getBoolean("autoApprove", true));
    }

    @Test
    public void shiftAlertsTurnBackOffWhenTheShiftsCannotBeRead() {
        HomeActivity home = openSettings();
        settle();
        // Settling before the backend stops lets the fragment's opening requests succeed, so only
        // the read of the shifts fails.
        backend.stop();
        Switch sw = home.findViewById(R.id.switch44);
        sw.performClick();
        waitForToast("Could not reach the server");
        assertFalse(sw.isChecked());
        assertFalse(prefs().getBoolean("AlertsOn", true));
    }

    /** The alarms for NotificationReceiver (WorkManager may hold one of its own). */
    private static List<ShadowAlarmManager.ScheduledAlarm> shiftAlarms(ShadowAlarmManager alarms) {
        // Only alarms whose PendingIntent targets NotificationReceiver are kept, and any other
        // alarm is skipped.
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // operation is null for alarms set with a listener instead of a PendingIntent, and
            // those alarms are skipped.
            ComponentName to = a.operation == null ? null : shadowOf(a.operation).getSavedIntent().getComponent();
            if (to != null && to.getClassName().equals(NotificationReceiver.class.getName())) out.add(a);
        }
        return out;
    }

    @Test
    public void shiftAlertsSetAStartAndEndAlarmPerShiftAndAreCancelled() throws Exception {
        HomeActivity home = openSettings();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ((Switch) home.findViewById(R.id.switch44)).performClick();
        // The test waits because the alarms are set only after the shifts have been read from the
        // backend.
        waitFor(() -> shiftAlarms(alarms).size() == 6);
        assertTrue(prefs().getBoolean("AlertsOn", false));

        List<String> set = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shiftAlarms(alarms)) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.getTriggerAtMs());
            // Each alarm becomes "name kind HH:MM" in local time. For example, the Morning start
            // alarm gives "Morning Start 06:00".
            set.add(String.format(Locale.US, "%s %s %02d:%02d", i.getStringExtra("shiftName"), i.getStringExtra("StartEnd"),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
            assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
            assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
            // Firing an alarm and idling the main looper runs NotificationReceiver. Each fired
            // alarm must add exactly one notification.
            alarms.fireAlarm(a);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(set.size(), shadowOf(nm).getAllNotifications().size());
            Thread.sleep(3); // the receiver's notification id is the time to the millisecond
        }
        // Both lists are sorted, so the checks do not depend on the order in which the alarms were
        // scheduled.
        Collections.sort(set);
        assertEquals(Arrays.asList("General End 18:00", "General Start 09:00", "Morning End 14:30", "Morning Start 06:00",
                "Night End 06:00", "Night Start 22:00"), set);
        List<String> texts = new ArrayList<>();
        assertNotNull(nm.getNotificationChannel("timeaccess"));
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            assertEquals("timeaccess", n.getChannelId());
            assertEquals(app.getString(R.string.app_name), title(n));
            texts.add(text(n));
        }
        Collections.sort(texts);
        assertEquals(Arrays.asList("General shift ended", "General shift started", "Morning shift ended", "Morning shift started",
                "Night shift ended", "Night shift started"), texts);

        ((Switch) home.findViewById(R.id.switch44)).performClick();
        // Turning the switch off cancels all six alarms and resets AlarmCount to 0. The default of
        // -1 catches a key that was never written.
        assertTrue(shiftAlarms(alarms).isEmpty());
        assertFalse(prefs().getBoolean("AlertsOn", true));
        assertEquals(0, prefs().getInt("AlarmCount", -1));
    }

    @Test
    public void pickedTimeZoneIsSentAndNamed() {
        HomeActivity home = openSettings();
        FragmentManager fm = home.getSupportFragmentManager();
        click(home, R.id.btnTz);
        fm.executePendingTransactions();
        // The picker is a DialogFragment whose view is itself the ListView of zones.
        ListView list = (ListView) ((DialogFragment) fm.findFragmentByTag("timeZonePickerDialogFragment")).getView();
        // The picker lists its rows in TimeZone.getAvailableIDs() order, so an id's index there is
        // also its row position.
        int i = Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Europe/Berlin");
        String row = (String) list.getAdapter().getItem(i);
        // Only the "GMT+" prefix is checked, because Berlin's offset is +1 or +2 depending on
        // daylight saving at the time of the run.
        assertTrue(row.startsWith("Europe/Berlin (GMT+"));
        list.performItemClick(null, i, i);
        // The toast repeats the whole row, for example "Timezone set to Europe/Berlin (GMT+1)",
        // while the account stores only the bare id.
        waitForToast("Timezone set to " + row);
        assertEquals("Europe/Berlin", account().get("tz").getAsString());
    }
}
