package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 4: the WhatsApp support link on the login screen and at the end of the help chat. */
public class SupportLinkTest extends AppTestBase {

    static final String URL = "https://api.whatsapp.com/send?phone=919800000000&text=I%20need%20support%20&source=&data=";

    private void installWhatsApp() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.whatsapp";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    @Test
    public void loginScreenLinkOpensWhatsAppOrSaysItIsMissing() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, R.id.newUser);
        assertEquals("WhatsApp app not installed in your phone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        installWhatsApp();
        click(a, R.id.newUser);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(URL, i.getDataString());
    }

    /** Taps the chat's option button with this label once it is there. */
    private static void tap(RecyclerView options, String label) {
        View[] found = new View[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            options.layout(0, 0, 1080, 200);
            for (int i = 0; i < options.getChildCount(); i++) {
                View row = options.getChildAt(i);
                if (label.equals(((TextView) row.findViewById(R.id.tvDepName)).getText().toString())) found[0] = row;
            }
            return found[0] != null;
        });
        found[0].performClick();
    }

    @Test
    public void helpChatCardOpensWhatsAppOrSaysItIsMissing() {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        click(home, R.id.btnHelp);
        home.getSupportFragmentManager().executePendingTransactions();
        RecyclerView options = home.findViewById(R.id.recyclerView);
        View card = home.findViewById(R.id.whatsapp);
        tap(options, "1");
        tap(options, "1");
        tap(options, "No");
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return card.getVisibility() == View.VISIBLE;
        });

        assertTrue(card.performClick());
        assertEquals("Whatsapp app not installed in your phone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        installWhatsApp();
        card.performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(URL, i.getDataString());
    }
}
