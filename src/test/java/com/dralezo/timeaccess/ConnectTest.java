/*
 * Tests the chat screen opened by tapping a "New Message" push notification. A typed message is
 * trimmed, stored in the backend's chat list, shown, and the input is cleared. While the chat is
 * in front the "chatactive" pref is true and other pushes post no notification; pausing sets it
 * false, and notifications resume. The second test checks that a blank message gets a field error,
 * and that a refused token shows a toast while nothing is shown or stored.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The chat a "New Message" push opens. */
public class ConnectTest extends AppTestBase {

    private ActivityController<Connect> openFromPush() {
        signIn();
        push("New Message 07/03/2021 14:07", "Asha: is the terminal down?", null);
        // The saved content intent is what a tap on the notification would send, so building
        // Connect with it opens the chat as the tap would.
        Intent tap = shadowOf(takeNotification().contentIntent).getSavedIntent();
        return Robolectric.buildActivity(Connect.class, tap).setup().visible();
    }

    private static List<String> shown(Connect a) {
        return lastTexts(a.findViewById(R.id.messagesList));
    }

    @Test
    public void typedMessageIsSentAndShownWhileChatKeepsPushesQuiet() {
        ActivityController<Connect> c = openFromPush();
        Connect a = c.get();
        assertTrue(prefs().getBoolean("chatactive", false));

        type(a, R.id.etMessage, "  Restarting it now  ");
        click(a, R.id.btnSend);
        // Sending is asynchronous, so the check waits until the list holds one message.
        waitFor(() -> shown(a).size() == 1);
        assertEquals(List.of("Restarting it now"), shown(a));
        JsonArray chat = backend.state().getAsJsonArray("chat");
        assertEquals("Restarting it now", chat.get(0).getAsJsonObject().get("message").getAsString());
        assertEquals("", text(a, R.id.etMessage));

        push("Check In 07/03/2021 14:10", "Ravi checked in", null);
        assertNull(takeNotification());
        // Pausing sets "chatactive" to false, so the next push notifies again.
        c.pause();
        assertFalse(prefs().getBoolean("chatactive", true));
        push("Check In 07/03/2021 14:11", "Asha checked in", null);
        assertNotNull(takeNotification());
    }

    @Test
    public void emptyOrRefusedMessageIsNotShown() {
        Connect a = openFromPush().get();
        type(a, R.id.etMessage, "   ");
        click(a, R.id.btnSend);
        // A message that trims to nothing gets this field error.
        assertEquals("Empty message", error(a, R.id.etMessage));

        prefs().edit().putString("token", "expired-token").commit();
        type(a, R.id.etMessage, "Hello");
        click(a, R.id.btnSend);
        waitForToast("Unauthorized");
        // After the refusal nothing is shown, and the backend's chat list stays empty.
        assertEquals(List.of(), shown(a));
        assertEquals(0, backend.state().getAsJsonArray("chat").size());
    }
}
