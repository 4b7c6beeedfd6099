/*
 * Sends fake pushes to the app and checks the stored log, the system notification and the screen
 * it opens. It also checks two account events: an Admin Log from another device signs this one
 * out, and a new push token is sent under this device's id. storedTitles reads a JSON array of
 * saved pushes from preferences and joins their titles with semicolons.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;

import androidx.work.WorkInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;


/** Pushes stored and shown, sign-out from another device, new push token. */
public class PushMessagingTest extends AppTestBase {

    private String storedTitles(String key) {
        StringBuilder s = new StringBuilder();
        // A missing key reads as an empty array and yields an empty string.
        JsonParser.parseString(prefs().getString(key, "[]")).getAsJsonArray()
                .forEach(e -> s.append(e.getAsJsonObject().get("title").getAsString()).append(';'));
        return s.toString();
    }

    private JsonObject fcmTokens() {
        return account().getAsJsonObject("fcm_tokens");
    }

    @Test
    public void pushIsStoredShownAndOpensItsScreen() {
        signIn();
        push("Check In 07/03/2021 14:05", "Ravi checked in", null);
        Notification n = takeNotification();
        // For a Check In the notification shows the title without its date and time, while the
        // stored copy keeps it whole.
        assertEquals("Check In", title(n));
        assertEquals("Ravi checked in", text(n));
        assertEquals(NotificationList.class.getName(), opens(n));

        push("New User 07/03/2021 14:06", "A new user enrolled at the terminal", null);
        assertEquals(UnregisteredUsersActivity.class.getName(), opens(takeNotification()));

        push("New Message 07/03/2021 14:07", "Asha: is the terminal down?", null);
        n = takeNotification();
        // A New Message keeps its full title, opens Connect and is not added to notifs, as the
        // stored titles below show.
        assertEquals("New Message 07/03/2021 14:07", title(n));
        assertEquals(Connect.class.getName(), opens(n));
        assertEquals("Check In 07/03/2021 14:05;New User 07/03/2021 14:06;", storedTitles("notifs"));
    }

    @Test
    public void pushIsOnlyStoredWhenNotificationsAreOff() {
        signIn();
        prefs().edit().putBoolean("notification", false).commit();
        push("Check Out 07/03/2021 18:00", "Ravi checked out", null);
        // With notification set to false nothing is shown, but the push is still logged.
        assertNull(takeNotification());
        assertEquals("Check Out 07/03/2021 18:00;", storedTitles("notifs"));
    }

    @Test
    public void adminLogFromAnotherDeviceSignsOut() throws Exception {
        signIn();
        // Setting up HomeActivity registers device-1 and its token, which the sign-out must then
        // remove.
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> fcmTokens().has("device-1"));
        assertEquals("device-1", prefs().getString("device_id", null));
        push("Check In 07/03/2021 09:00", "Ravi checked in", null);
        takeNotification();
        String instanceId = FirebaseInstanceId.getInstance().getId();

        // The third argument names the device that signed in; device-2 is not this device-1, so
        // this one is signed out.
        push("Admin Log 07/03/2021 14:05", "Signed in on another device", "device-2");
        waitFor(() -> prefs().contains("old_email"));
        assertFalse(fcmTokens().has("device-1"));
        // After sign-out only old_email and old_notif remain, and old_notif includes the Admin Log
        // itself. The tinydb store is emptied, the instance id changes and the status work is
        // cancelled.
        assertEquals(new HashSet<>(Arrays.asList("old_email", "old_notif")), prefs().getAll().keySet());
        assertEquals("admin@timeaccess.test", prefs().getString("old_email", null));
        assertEquals("Check In 07/03/2021 09:00;Admin Log 07/03/2021 14:05;", storedTitles("old_notif"));
        assertTrue(app.getSharedPreferences("tinydb", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNotEquals(instanceId, FirebaseInstanceId.getInstance().getId());
        waitFor(() -> deviceStatusWork().get(0).getState() == WorkInfo.State.CANCELLED);
        // The Admin Log itself raises no notification.
        assertNull(takeNotification());
    }

    @Test
    public void adminLogFromThisDeviceKeepsTheSession() {
        signIn();
        // The stored id matches the push's device, so the session and the token entry stay.
        prefs().edit().putString("device_id", "device-1").commit();
        fcmTokens().addProperty("device-1", "token-of-device-1");

        push("Admin Log 07/03/2021 14:05", "Signed in", "device-1");
        settle();
        assertTrue(fcmTokens().has("device-1"));
        assertEquals(account().get("token").getAsString(), prefs().getString("token", null));
    }

    @Test
    public void newTokenIsSentWithThisDevicesId() {
        signIn();
        // onNewToken is called directly on a created service, and the token is sent under the
        // stored device id.
        Robolectric.buildService(SbjMessagingService.class).create().get().onNewToken("fcm-token-42");
        waitFor(() -> fcmTokens().has("device-1"));
        assertEquals("fcm-token-42", fcmTokens().get("device-1").getAsString());
    }
}
