/*
 * Tests of the password reset that ForgotActivity runs in three steps: send a code to the email,
 * verify the code the test backend recorded for it, then set a new password. A later field is only
 * shown after the step before it succeeds. The first test ends by logging in with the new
 * password; the second goes through each refusal, on the device or from the backend, and a network
 * failure.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The forgotten password, from the login screen's tvForgot. */
public class ForgotPasswordTest extends AppTestBase {

    private ForgotActivity openForgot() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(login, R.id.tvForgot);
        return follow(login, ForgotActivity.class).get();
    }

    @Test
    public void mailedCodeAndNewPasswordLetTheAccountLogIn() {
        ForgotActivity f = openForgot();
        type(f, R.id.etEmail, " Admin@TimeAccess.test ");
        click(f, R.id.btnSendCode);
        waitForToast("Code sent to admin@timeaccess.test");
        type(f, R.id.etOtp, backend.lastCode("admin@timeaccess.test"));
        click(f, R.id.btnVerify);
        waitForToast("Code verified");
        type(f, R.id.etNewPass, "newpass99");
        click(f, R.id.btnReset);
        waitFor(f::isFinishing);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());

        // The token the backend now holds for the account must match the one saved in prefs by
        // this login.
        logIn("admin@timeaccess.test", "newpass99");
        assertEquals(account().get("token").getAsString(), prefs().getString("token", null));
    }

    @Test
    public void blankOrUnknownEmailWrongCodeAndShortPasswordAreRefused() {
        ForgotActivity f = openForgot();
        click(f, R.id.btnSendCode);
        assertEquals("Enter your email", error(f, R.id.etEmail));
        type(f, R.id.etEmail, "nobody@timeaccess.test");
        click(f, R.id.btnSendCode);
        waitForToast("No account with this email");
        assertEquals(View.GONE, f.findViewById(R.id.etOtp).getVisibility());

        type(f, R.id.etEmail, "admin@timeaccess.test");
        click(f, R.id.btnSendCode);
        waitForToast("Code sent to admin@timeaccess.test");
        click(f, R.id.btnVerify);
        assertEquals("Enter the code", error(f, R.id.etOtp));
        String code = backend.lastCode("admin@timeaccess.test");
        // A code other than the one mailed is refused, and the new-password field stays hidden.
        type(f, R.id.etOtp, wrongCode(code));
        click(f, R.id.btnVerify);
        waitForToast("Invalid code");
        assertEquals(View.GONE, f.findViewById(R.id.etNewPass).getVisibility());

        type(f, R.id.etOtp, code);
        click(f, R.id.btnVerify);
        waitForToast("Code verified");
        type(f, R.id.etNewPass, "short");
        // "short" has 5 characters, below the required length, so it is refused on the device and
        // the stored password stays admin123.
        click(f, R.id.btnReset);
        assertEquals("Password must be greater than 6 characters", error(f, R.id.etNewPass));
        assertEquals("admin123", account().get("password").getAsString());

        backend.stop();
        type(f, R.id.etNewPass, "newpass99");
        click(f, R.id.btnReset);
        // With the backend stopped the reset fails and the activity stays open, so the user can
        // try again.
        waitForToast("Network error");
        assertFalse(f.isFinishing());
    }
}
