/*
 * Tests of the FAQ help chat that HomeActivity opens from btnHelp. The bot answers after delays,
 * so waitPassing advances the main looper's clock in 250 ms steps until a condition holds, failing
 * after ten seconds of real time. messages() and options() read the texts of the message list and
 * the option buttons, with the newest message at index 0. tap clicks an option by its label,
 * checks that the buttons clear, and waits for the expected reply. The tests walk categories,
 * questions, the resolved and other-issues prompts, going back with #, a failed FAQ load and the
 * WhatsApp link.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The FAQ help chat opened from HomeActivity. */
public class HelpChatTest extends AppTestBase {

    /**
     * The category menu, which comes back after Yes to other issues and after #.
     */
    private static final String CATEGORIES = "Please select the type of issue you are facing\n"
            + "1. Login and account\n2. Attendance\n3. Reports\n";
    /**
     * RESOLVED follows each answer shown here, and OTHER follows Yes to it.
     */
    private static final String RESOLVED = "Was your issue resolved?",
            OTHER = "ThankYou for using TimeAccess\nHave any other issues?";

    private HomeActivity home;

    /** Idles the main looper, letting time pass for the bot's delayed replies, until cond holds. */
    private static void waitPassing(BooleanSupplier cond) {
        // The deadline uses wall-clock time because idleFor moves only the looper's simulated
        // clock.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    private List<String> messages() {
        return lastTexts(home.findViewById(R.id.messageRecyclerView));
    }

    private List<String> options() {
        return lastTexts(home.findViewById(R.id.recyclerView));
    }

    private void openHelp() {
        signIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        click(home, R.id.btnHelp);
        home.getSupportFragmentManager().executePendingTransactions();
        // The option buttons appear last, after the FAQ has loaded and the greeting and the menu
        // are posted.
        waitPassing(() -> !options().isEmpty());
        assertEquals(List.of(CATEGORIES, "Hello User, Let's get straight to fixing your issues."), messages());
        assertEquals(List.of("1", "2", "3"), options());
    }

    /** Taps an option button and waits for the bot's reply. */
    private void tap(String option, String reply) {
        RecyclerView rv = home.findViewById(R.id.recyclerView);
        // The option is found by its label, so the test does not depend on its position among the
        // buttons.
        row(rv, options().indexOf(option)).performClick();
        // A tap clears the buttons at once, before the delayed reply arrives.
        assertEquals(List.of(), options());
        waitPassing(() -> messages().get(0).equals(reply));
    }

    @Test
    public void faqCategoryQuestionAnswerAndTheResolvedLoop() {
        openHelp();
        tap("2", "1. A punch is missing\n2. The terminal shows offline\n\n #. Previous Menu");
        // Category 2's menu adds # for the previous menu, and the buttons read #, 1, 2.
        assertEquals(List.of("#", "1", "2"), options());
        tap("2", RESOLVED);
        // The answer is the message just before the RESOLVED prompt, so it sits at index 1.
        assertEquals("Check the terminal's network; it reports online within a minute of reconnecting.", messages().get(1));
        assertEquals(List.of("Yes", "No"), options());
        tap("Yes", OTHER);
        assertEquals(List.of("Yes", "No"), options());
        // Yes to other issues starts again at the category menu.
        tap("Yes", CATEGORIES);
        tap("1", "1. I forgot my password\n2. How do I change my email?\n\n #. Previous Menu");
        tap("1", RESOLVED);
        assertEquals("Tap 'Forgot password' on the login screen and enter the code mailed to you.", messages().get(1));
        tap("Yes", OTHER);
        tap("No", "Always happy to help.");
        assertEquals(List.of(), options());
    }

    @Test
    public void aFailedFaqLoadSaysSoAndStopsTyping() {
        signIn();
        // Stopping the backend before the fragment opens makes the FAQ load fail.
        backend.stop();
        home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        click(home, R.id.btnHelp);
        home.getSupportFragmentManager().executePendingTransactions();
        waitPassing(() -> messages().size() == 2);
        assertEquals(List.of("Could not reach the server", "Hello User, Let's get straight to fixing your issues."), messages());
        // Once the error is posted the typing indicator spin_kit is hidden and no options are
        // offered.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(List.of(), options());
    }

    @Test
    public void hashGoesBackAndUnresolvedOffersWhatsApp() {
        openHelp();
        tap("3", "1. Where are my reports?\n\n #. Previous Menu");
        tap("#", CATEGORIES);
        tap("3", "1. Where are my reports?\n\n #. Previous Menu");
        tap("1", RESOLVED);
        assertEquals("Reports are mailed to the account email and listed under Reports.", messages().get(1));
        // No to the resolved prompt ends the chat with no options and reveals the WhatsApp button.
        tap("No", "I am sorry to hear that, please contact our customer support executive directly via WhatsApp");
        assertEquals(List.of(), options());
        View whatsapp = home.findViewById(R.id.whatsapp);
        assertEquals(View.VISIBLE, whatsapp.getVisibility());

        whatsapp.performClick();
        // With no com.whatsapp package installed, the tap only shows a toast.
        assertEquals("Whatsapp app not installed in your phone", ShadowToast.getTextOfLatestToast());
        PackageInfo wa = new PackageInfo();
        wa.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(wa);
        whatsapp.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The link carries the dealer_support_contact string with its underscores removed as the
        // phone number, plus a fixed support text.
        assertEquals("https://api.whatsapp.com/send?phone=" + app.getString(R.string.dealer_support_contact).replace("_", "")
                + "&text=I%20need%20support%20&source=&data=", open.getDataString());
    }
}
