/*
 * Robolectric tests for the Setdef screen, which sets the account's default password (def_pass)
 * and changes its login password. Each test signs in and opens the screen from HomeActivity. The
 * results are checked against the backend's stored account record, the shared prefs, and the
 * toasts and dialogs the screen shows. The tests cover the success path, inputs refused on the
 * screen, and requests that fail, either refused by the server or cut off when the server stops.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The Setdef screen, opened from HomeActivity. */
public class SetdefTest extends AppTestBase {

    /**
     * Signs in and then goes through HomeActivity's btnSetdef button, so every test starts from
     * the same signed-in screen.
     */
    private Setdef openSetdef() {
        signIn();
        return fromHome(R.id.btnSetdef, Setdef.class).get();
    }

    @Test
    public void setsTheDefaultPasswordAndChangesThePasswordStayingSignedIn() {
        Setdef s = openSetdef();
        type(s, R.id.etsetdef, "4321");
        click(s, R.id.btnsetpass);
        // The success toast is followed by a start of HomeActivity, yet the last assertion shows
        // Setdef itself stays open.
        waitForToast("Success");
        assertEquals("4321", account().get("def_pass").getAsString());
        assertEquals(HomeActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // "admin123" is the seeded current password, as the refusal test's final assertion shows.
        type(s, R.id.etCpass, "admin123");
        type(s, R.id.etpass, "newpass99");
        type(s, R.id.etconfirm, "newpass99");
        click(s, R.id.button3);
        assertEquals("Password changed successfully", message(waitForDialog()));
        assertEquals("newpass99", account().get("password").getAsString());
        // The token in prefs must still equal the account's token after the change, which is what
        // keeps the user signed in.
        assertEquals(account().get("token").getAsString(), prefs().getString("token", null));
        assertFalse(s.isFinishing());
    }

    @Test
    public void emptyDefaultWrongCurrentOrUnmatchedNewPasswordAreRefused() {
        Setdef s = openSetdef();
        click(s, R.id.btnsetpass);
        // The expected toast text begins with a space, and the assertion compares it exactly.
        assertEquals(" Cannot Be Empty", ShadowToast.getTextOfLatestToast());

        type(s, R.id.etCpass, "admin124");
        type(s, R.id.etpass, "newpass99");
        type(s, R.id.etconfirm, "newpass99");
        click(s, R.id.button3);
        // A wrong current password shows up as an error on the etCpass field, not as a dialog. The
        // test waits because the check is answered asynchronously.
        waitFor(() -> "Invalid password".equals(error(s, R.id.etCpass)));

        type(s, R.id.etCpass, "admin123");
        // Only the confirmation changes here, and etpass still holds "newpass99" from the step
        // before.
        type(s, R.id.etconfirm, "newpass98");
        click(s, R.id.button3);
        waitFor(() -> "Passwords do not match".equals(error(s, R.id.etconfirm)));
        // Neither refusal wrote anything: the password stays "admin123" and def_pass keeps its
        // seeded "1234".
        assertEquals("admin123", account().get("password").getAsString());
        assertEquals("1234", account().get("def_pass").getAsString());
    }

    @Test
    public void failedPasswordChangeDismissesTheDialogAndSaysWhy() throws Exception {
        Setdef s = openSetdef();
        type(s, R.id.etCpass, "admin123");
        // A new password of seven spaces gets far enough to show the progress dialog. The refusal
        // "password is required" must then close that dialog.
        type(s, R.id.etpass, "       ");
        type(s, R.id.etconfirm, "       ");
        click(s, R.id.button3);
        // The dialog is captured here so each later failure can be checked for leaving it
        // dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitForToast("password is required");
        assertFalse(progress.isShowing());

        type(s, R.id.etpass, "newpass99");
        type(s, R.id.etconfirm, "newpass99");
        click(s, R.id.button3);
        // The server goes down after accepting the current password, before the new one is sent.
        answered();
        backend.stop();
        waitForToast("Network error");
        assertFalse(progress.isShowing());

        // The toasts are cleared so that waitForToast sees a new "Network error" and not the
        // previous one.
        ShadowToast.reset();
        // The backend is still stopped, so this time the very first request fails.
        click(s, R.id.button3);
        waitForToast("Network error");
        assertFalse(progress.isShowing());
        assertEquals("admin123", account().get("password").getAsString());
    }
}
