/*
 * Tests the login screen's newUser link. When no WhatsApp package is installed, the link shows a
 * toast and starts nothing. Once "com.whatsapp" is registered with the package manager, the link
 * starts an ACTION_VIEW intent for the URL below.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The WhatsApp support link on the login screen (HelpChatTest covers the chat's card). */
public class SupportLinkTest extends AppTestBase {

    static final String URL = "https://api.whatsapp.com/send?phone=919800000000&text=I%20need%20support%20&source=&data=";

    /**
     * The package is registered with Robolectric's package manager, so the app's lookup of
     * "com.whatsapp" finds it.
     */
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
        // Nothing is started when the app is missing.
        assertNull(shadowOf(a).getNextStartedActivity());

        installWhatsApp();
        click(a, R.id.newUser);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(URL, i.getDataString());
    }
}
