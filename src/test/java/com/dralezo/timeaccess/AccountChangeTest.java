/*
 * Drives SettingsFragment's account screens inside HomeActivity against the stub backend and
 * checks what the screen shows, what the backend's account record holds and what is left in the
 * session preferences. open signs in, builds HomeActivity and clicks through to one settings
 * entry, running pending fragment transactions after each click so the next lookup finds the new
 * fragment's views. Replies arrive asynchronously, so most checks wait with waitFor, waitForToast
 * or settle; only the checks the screen makes on the spot are asserted right after a click.
 * Several tests stop the backend or leave the screen mid-request to cover failure and lifecycle
 * paths.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;


/** SettingsFragment's change password, terminal default password and change email. */
public class AccountChangeTest extends AppTestBase {

    /**
     * Kept so a test can pause, stop and restart the very activity it is driving.
     */
    private ActivityController<HomeActivity> controller;

    /**
     * signIn must come before the activity is built, so HomeActivity starts with a stored session.
     */
    private HomeActivity open(int settingsEntry) {
        signIn();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        click(home, R.id.btnSettings);
        home.getSupportFragmentManager().executePendingTransactions();
        click(home, settingsEntry);
        home.getSupportFragmentManager().executePendingTransactions();
        return home;
    }

    /**
     * The fragment currently in the container, used to check where navigation ended up.
     */
    private static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void changedPasswordSignsOutCompletelyAndThenLogsIn() {
        signIn();
        String notifs = "[{\"title\":\"New User 07/03/2021\",\"body\":\"EMP-9 is waiting\"}]";
        prefs().edit().putString("notifs", notifs).putBoolean("AlertsOn", true).commit();
        app.getSharedPreferences("tinydb", 0).edit().putString("users", "[]").commit();
        HomeActivity home = open(R.id.btnChangePass);
        // Waiting for the unique work to exist first makes the later CANCELLED check meaningful.
        waitFor(() -> deviceStatusWork().size() == 1);
        type(home, R.id.etCpass, "admin123");
        // The spaces are trimmed away: the backend ends up with "newpass99", which also matches
        // the confirmation field.
        type(home, R.id.etpass, " newpass99 ");
        type(home, R.id.etconfirm, "newpass99");
        click(home, R.id.button3);
        AlertDialog done = waitForDialog();
        assertEquals("newpass99", account().get("password").getAsString());

        // The dialog's neutral button is what starts the sign-out and the return to the login
        // screen.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(home::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Exactly these two keys survive: token, email, notifs and AlertsOn are gone, with email
        // and notifs kept under their old_ names.
        assertEquals(new HashSet<>(Arrays.asList("old_email", "old_notif")), prefs().getAll().keySet());
        assertEquals("admin@timeaccess.test", prefs().getString("old_email", null));
        assertEquals(notifs, prefs().getString("old_notif", null));
        assertTrue(app.getSharedPreferences("tinydb", 0).getAll().isEmpty());
        waitFor(() -> deviceStatusWork().get(0).getState() == WorkInfo.State.CANCELLED);

        // Logging in with the new password proves the backend really switched and the login stores
        // a fresh session.
        logIn("admin@timeaccess.test", "newpass99");
        assertEquals(account().get("token").getAsString(), prefs().getString("token", null));
    }

    @Test
    public void wrongCurrentPasswordShortOrUnmatchedNewOneAreRefused() {
        HomeActivity home = open(R.id.btnChangePass);
        type(home, R.id.etCpass, "admin124");
        type(home, R.id.etpass, "newpass99");
        type(home, R.id.etconfirm, "newpass99");
        click(home, R.id.button3);
        waitFor(() -> "Invalid password".equals(error(home, R.id.etCpass)));

        type(home, R.id.etCpass, "admin123");
        // Seven characters raw but five after trimming, so the length rule is applied to the
        // trimmed value.
        type(home, R.id.etpass, "short  ");
        click(home, R.id.button3);
        waitFor(() -> "Password must be greater than 6 characters".equals(error(home, R.id.etpass)));

        type(home, R.id.etpass, "newpass99");
        // Differs only in case, so the match is case-sensitive.
        type(home, R.id.etconfirm, "Newpass99");
        click(home, R.id.button3);
        waitFor(() -> "Passwords do not match".equals(error(home, R.id.etconfirm)));
        assertEquals("admin123", account().get("password").getAsString());
        assertFalse(home.isFinishing());
        assertNotNull(prefs().getString("token", null));
    }

    @Test
    public void failedPasswordChangeDismissesTheDialogAndSaysWhy() throws Exception {
        HomeActivity home = open(R.id.btnChangePass);
        type(home, R.id.etCpass, "admin123");
        type(home, R.id.etpass, "newpass99");
        type(home, R.id.etconfirm, "newpass99");
        click(home, R.id.button3);
        // Taken right after the click, this is the progress dialog the change shows.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The email changes elsewhere after the current password was accepted: the reset is refused.
        answered();
        // Lands between the two calls, because answered left the first reply unhandled on the
        // looper, so the reset request then finds no account with the old email.
        account().addProperty("email", "boss@timeaccess.test");
        waitForToast("No account with this email");
        assertFalse(progress.isShowing());

        account().addProperty("email", "admin@timeaccess.test");
        click(home, R.id.button3);
        answered();
        // Stopped only after the first reply, so the reset call is the one that cannot connect.
        backend.stop();
        waitForToast("Network error");
        assertFalse(progress.isShowing());

        // The latest toast already reads "Network error", so without the reset the next wait would
        // pass at once.
        ShadowToast.reset();
        click(home, R.id.button3);
        waitForToast("Network error");
        assertFalse(progress.isShowing());
        assertEquals("admin123", account().get("password").getAsString());
    }

    @Test
    public void leavingBeforeTheReplyBreaksNothing() {
        HomeActivity home = open(R.id.btnChangeTCPass);
        type(home, R.id.etsetdef, "4321");
        click(home, R.id.btnsetpass);
        home.onBackPressed();
        settle();
        assertEquals("4321", account().get("def_pass").getAsString());

        click(home, R.id.btnChangeEmail);
        home.getSupportFragmentManager().executePendingTransactions();
        askCode(home, "admin@timeaccess.test", "boss@timeaccess.test");
        home.onBackPressed();
        settle();
        // A code reply arriving after going back does not open the code screen.
        assertTrue(shown(home) instanceof SettingsFragment);

        click(home, R.id.btnChangePass);
        home.getSupportFragmentManager().executePendingTransactions();
        type(home, R.id.etCpass, "admin123");
        type(home, R.id.etpass, "newpass99");
        type(home, R.id.etconfirm, "newpass99");
        click(home, R.id.button3);
        // Cancelling the progress dialog does not stop the requests already made.
        ShadowDialog.getLatestDialog().cancel();
        home.onBackPressed();
        settle();
        // The first settle handles the reply to the password check, which only then starts the
        // reset call; the second waits for that one.
        settle();
        assertEquals("newpass99", account().get("password").getAsString());
        assertTrue(shown(home) instanceof SettingsFragment);
    }

    @Test
    public void terminalDefaultPasswordIsSet() {
        HomeActivity home = open(R.id.btnChangeTCPass);
        // Surrounding spaces are trimmed, so the backend stores "4321".
        type(home, R.id.etsetdef, " 4321 ");
        click(home, R.id.btnsetpass);
        waitForToast("Password changed successfully");
        assertEquals("4321", account().get("def_pass").getAsString());
        waitFor(() -> shown(home) instanceof SettingsFragment);
    }

    @Test
    public void blankOrRefusedDefaultPasswordFails() {
        HomeActivity home = open(R.id.btnChangeTCPass);
        click(home, R.id.btnsetpass);
        waitForToast("Field blank");
        type(home, R.id.etsetdef, "   ");
        click(home, R.id.btnsetpass);
        waitForToast("Failed");
        assertEquals("1234", account().get("def_pass").getAsString());
        assertTrue(shown(home) instanceof ChangeTCPassFragment);
    }

    /**
     * Fills old and new address and presses send, without waiting for anything.
     */
    private void askCode(HomeActivity home, String old, String to) {
        type(home, R.id.editText, old);
        type(home, R.id.editText2, to);
        click(home, R.id.btnSend);
    }

    @Test
    public void codeMailedToTheNewAddressSwitchesTheEmail() {
        HomeActivity home = open(R.id.btnChangeEmail);
        // The code is mailed to the trimmed address, which is what lastCode is asked for below.
        askCode(home, "admin@timeaccess.test", " boss@timeaccess.test ");
        waitFor(() -> shown(home) instanceof EmailOTPFragment);
        type(home, R.id.etOtp, backend.lastCode("boss@timeaccess.test"));
        click(home, R.id.btnVerify);
        waitForToast("Email changed to boss@timeaccess.test");
        assertEquals("boss@timeaccess.test", account().get("email").getAsString());
        assertEquals("boss@timeaccess.test", prefs().getString("email", null));
        waitFor(() -> shown(home) instanceof SettingsFragment);
    }

    @Test
    public void codeRequestWithTheServerDownOrTheAppAwayEndsWell() {
        HomeActivity home = open(R.id.btnChangeEmail);
        askCode(home, "admin@timeaccess.test", "boss@timeaccess.test");
        // Going to the background while the code request is in flight, then coming back, must
        // still end on the code screen.
        controller.pause().stop();
        settle();
        controller.restart().resume();
        waitFor(() -> shown(home) instanceof EmailOTPFragment);

        home.onBackPressed();
        // An address the backend refuses, followed by a network failure, both leave the screen on
        // ChangeEmailFragment.
        askCode(home, "admin@timeaccess.test", "boss@nowhere");
        waitForToast("Invalid email address");
        backend.stop();
        askCode(home, "admin@timeaccess.test", "boss@timeaccess.test");
        waitForToast("Network error");
        assertTrue(shown(home) instanceof ChangeEmailFragment);
    }

    @Test
    public void sameWrongOrEmptyAddressAndWrongCodeAreRefused() {
        HomeActivity home = open(R.id.btnChangeEmail);
        askCode(home, "admin@timeaccess.test", "admin@timeaccess.test");
        // Asserted without waiting: these three errors are set during the click, before any
        // request.
        assertEquals("New and old email cannot be same", error(home, R.id.editText2));
        askCode(home, "other@timeaccess.test", "boss@timeaccess.test");
        assertEquals("Incorrect email", error(home, R.id.editText));
        askCode(home, "admin@timeaccess.test", "  ");
        assertEquals("Empty email", error(home, R.id.editText2));
        assertTrue(shown(home) instanceof ChangeEmailFragment);

        askCode(home, "admin@timeaccess.test", "boss@timeaccess.test");
        waitFor(() -> shown(home) instanceof EmailOTPFragment);
        String code = backend.lastCode("boss@timeaccess.test");
        // Changes only the first digit, e.g. "123456" becomes "923456" and "987654" becomes
        // "087654", so the code is surely wrong.
        type(home, R.id.etOtp, wrongCode(code));
        click(home, R.id.btnVerify);
        waitForToast("Invalid code");
        assertEquals("admin@timeaccess.test", account().get("email").getAsString());
        assertEquals("admin@timeaccess.test", prefs().getString("email", null));
    }
}
