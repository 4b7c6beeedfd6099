/*
 * Tests for StatusService, the WorkManager worker that HomeActivity enqueues. It posts an
 * "Offline" notification titled "Device Status" when the account's last check-in is missing or too
 * old. The notification appears once per offline spell, and a recent check-in ends the spell.
 * runStatus drives the worker once and waits for it to finish.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The device status work that HomeActivity enqueues. */
public class StatusServiceTest extends AppTestBase {

    /** Runs StatusService through WorkManager and waits for the reply it asked for. */
    private void runStatus() {
        WorkManager wm = WorkManager.getInstance(app);
        OneTimeWorkRequest r = OneTimeWorkRequest.from(StatusService.class);
        wm.enqueue(r);
        // WorkInfo is polled until the run has SUCCEEDED. A failure in the future's get() becomes
        // an AssertionError, so the test fails instead of polling forever.
        waitFor(() -> {
            try {
                return wm.getWorkInfoById(r.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        settle();
    }

    private void checkIn(long secondsAgo) {
        // last_checkin is in epoch seconds, set the given number of seconds before now.
        account().addProperty("last_checkin", System.currentTimeMillis() / 1000 - secondsAgo);
    }

    private static void assertOffline(Notification n) {
        assertEquals("Device Status", title(n));
        assertEquals("Offline", text(n));
    }

    @Test
    public void offlineTerminalNotifiesOncePerSpell() throws Exception {
        signIn();
        Robolectric.buildActivity(HomeActivity.class).setup();
        List<WorkInfo> work = deviceStatusWork();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // WorkManager tags every request with its worker's class name, which is how this work is
        // found.
        assertTrue(work.get(0).getTags().contains(StatusService.class.getName()));

        runStatus();
        assertOffline(takeNotification());
        runStatus();
        assertNull(takeNotification());

        // A check-in 5 seconds ago counts as online and ends the spell. One 61 seconds ago counts
        // as offline again and notifies anew.
        checkIn(5);
        runStatus();
        assertNull(takeNotification());
        checkIn(61);
        runStatus();
        assertOffline(takeNotification());
    }

    @Test
    public void notCheckedInNotifiesOnceAndOtherRepliesDoNot() {
        signIn();
        checkIn(5);
        runStatus();
        account().remove("last_checkin");
        runStatus();
        assertOffline(takeNotification());
        runStatus();
        assertNull(takeNotification());

        checkIn(5);
        runStatus();
        // The run just before stored notifiedOnce as "NO". Without the email pref, the next reply
        // neither notifies nor changes that flag.
        prefs().edit().remove("email").commit();
        account().remove("last_checkin");
        runStatus();
        assertNull(takeNotification());
        assertEquals("NO", prefs().getString("notifiedOnce", null));
    }
}
