/*
 * Exercises the login screen: the empty form, a successful sign-in, refused credentials and a
 * stored session. The sign-in test captures System.out and the Robolectric log around the login,
 * so it can assert that neither the session token nor the email is printed.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class MainActivityTest extends AppTestBase {

    @Test
    public void showsTheLoginForm() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.editTextEmail).isShown());
        assertTrue(a.findViewById(R.id.editTextPassword).isShown());
        assertTrue(a.findViewById(R.id.button3).isShown());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void logsInAndOpensHome() {
        // System.out is swapped for a buffer and restored in finally, so a failed wait cannot
        // leave the stream redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        MainActivity a;
        try {
            // The email has spaces and capitals, and the prefs assertion below expects it stored
            // trimmed and lower-cased.
            a = submitLogin(" Admin@TimeAccess.test ", "admin123");
            waitFor(a::isFinishing);
        } finally {
            System.setOut(out);
        }
        StringBuilder log = new StringBuilder(printed.toString());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) log.append(item.msg).append('\n');
        assertFalse(log.toString().contains(account().get("token").getAsString()));
        // Comparing lower-cased text catches the email in any casing.
        assertFalse(log.toString().toLowerCase().contains("admin@timeaccess.test"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(account().get("token").getAsString(), prefs().getString("token", null));
        assertEquals("admin@timeaccess.test", prefs().getString("email", null));
        // c_code holds the account's terminal_no.
        assertEquals(account().get("terminal_no").getAsString(), prefs().getString("c_code", null));
    }

    @Test
    public void wrongPasswordAndBadEmailAreRefused() {
        MainActivity a = submitLogin("admin@timeaccess.test", "wrong-pass");
        waitForToast("Invalid Username/Password");
        // A refused login leaves no token stored.
        assertNull(prefs().getString("token", null));

        // A malformed email is caught on the form and shown as the text layout's error, not as a
        // toast.
        type(a, R.id.editTextEmail, "not-an-email");
        click(a, R.id.button3);
        assertEquals("Invalid Email", layoutError(a, R.id.outlinedTextField2));
    }

    @Test
    public void storedSessionGoesStraightHome() {
        signIn();
        // With a stored session the screen finishes at once and starts HomeActivity without
        // waiting for input.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
