package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** Jobs 1-3: pushes stored and shown, sign-out from another device, new push token. */
public class PushMessagingTest extends AppTestBase {

    /** Hands the service a data message as the push service would. */
    static void push(String title, String body, String deviceId) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        if (deviceId != null) data.put("device_id", deviceId);
        Robolectric.buildService(SbjMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("server", data, null));
    }

    /** The notification shown since the last call (null if none); clears the shade. */
    static Notification takeNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertTrue(all.size() <= 1);
        nm.cancelAll();
        return all.isEmpty() ? null : all.get(0);
    }

    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /** Waits until no backend call is in flight and its reply has been handled. */
    static void settle() {
        Dispatcher d = ((OkHttpClient) RetrofitClientInstance.getRetrofitInstance().callFactory()).dispatcher();
        waitFor(() -> d.runningCallsCount() == 0 && d.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedTitles(String key) {
        StringBuilder s = new StringBuilder();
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
        assertEquals("Check In", title(n));
        assertEquals("Ravi checked in", text(n));
        assertEquals(NotificationList.class.getName(), opens(n));

        push("New User 07/03/2021 14:06", "A new user enrolled at the terminal", null);
        assertEquals(UnregisteredUsersActivity.class.getName(), opens(takeNotification()));

        push("New Message 07/03/2021 14:07", "Asha: is the terminal down?", null);
        n = takeNotification();
        assertEquals("New Message 07/03/2021 14:07", title(n));
        assertEquals(Connect.class.getName(), opens(n));
        assertEquals("Check In 07/03/2021 14:05;New User 07/03/2021 14:06;", storedTitles("notifs"));
    }

    @Test
    public void pushIsOnlyStoredWhenNotificationsAreOff() {
        signIn();
        prefs().edit().putBoolean("notification", false).commit();
        push("Check Out 07/03/2021 18:00", "Ravi checked out", null);
        assertNull(takeNotification());
        assertEquals("Check Out 07/03/2021 18:00;", storedTitles("notifs"));
    }

    @Test
    public void adminLogFromAnotherDeviceSignsOut() throws Exception {
        signIn();
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> fcmTokens().has("device-1"));
        assertEquals("device-1", prefs().getString("device_id", null));
        push("Check In 07/03/2021 09:00", "Ravi checked in", null);
        takeNotification();
        String instanceId = FirebaseInstanceId.getInstance().getId();

        push("Admin Log 07/03/2021 14:05", "Signed in on another device", "device-2");
        waitFor(() -> prefs().contains("old_email"));
        assertFalse(fcmTokens().has("device-1"));
        assertEquals(new HashSet<>(Arrays.asList("old_email", "old_notif")), prefs().getAll().keySet());
        assertEquals("admin@timeaccess.test", prefs().getString("old_email", null));
        assertEquals("Check In 07/03/2021 09:00;Admin Log 07/03/2021 14:05;", storedTitles("old_notif"));
        assertTrue(app.getSharedPreferences("tinydb", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNotEquals(instanceId, FirebaseInstanceId.getInstance().getId());
        WorkManager wm = WorkManager.getInstance(app);
        waitFor(() -> state(wm) == WorkInfo.State.CANCELLED);
        assertNull(takeNotification());
    }

    private static WorkInfo.State state(WorkManager wm) {
        try {
            return wm.getWorkInfosForUniqueWork("Device Status").get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void adminLogFromThisDeviceKeepsTheSession() {
        signIn();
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
        Robolectric.buildService(SbjMessagingService.class).create().get().onNewToken("fcm-token-42");
        waitFor(() -> fcmTokens().has("device-1"));
        assertEquals("fcm-token-42", fcmTokens().get("device-1").getAsString());
    }
}
