/*
 * Opens the manuals screen from home and checks that each button hands its bundled PDF to a
 * viewer. assertOpens checks the view intent: its action, the PDF type, the read grant and the
 * content URI under the app's file provider. It also checks that the copy cached under reports/
 * matches the asset byte for byte. The last test turns on activity checking, so with no PDF viewer
 * installed no start is recorded.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The bundled manuals, opened in a PDF viewer. */
public class ManulActivityTest extends AppTestBase {

    private ManulActivity openFromHome() {
        signIn();
        return fromHome(R.id.btnManual, ManulActivity.class).get();
    }

    private void assertOpens(ManulActivity a, int button, String pdf) throws Exception {
        click(a, button);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file name is URI-encoded, so the spaces in names such as "Web Reports.pdf" become
        // %20.
        assertEquals("content://com.dralezo.timeaccess.fileprovider/reports/" + Uri.encode(pdf), view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getAssets().open(pdf)) {
            byte[] bundled = in.readAllBytes();
            assertTrue(bundled.length > 0);
            // Comparing with the asset proves the copy is whole, and the non-empty check keeps two
            // empty files from passing.
            assertArrayEquals(bundled, Files.readAllBytes(new File(app.getCacheDir(), "reports/" + pdf).toPath()));
        }
    }

    @Test
    public void eachButtonOpensItsManual() throws Exception {
        ManulActivity a = openFromHome();
        assertOpens(a, R.id.btndaily, "TimeAccess Manual.pdf");
        assertOpens(a, R.id.btnMonthly, "TeamConnect Manual.pdf");
        assertOpens(a, R.id.btnRotation, "Web Reports.pdf");
        // Opening the first manual again checks that an existing cached copy does not stop a
        // repeat.
        assertOpens(a, R.id.btndaily, "TimeAccess Manual.pdf");
    }

    @Test
    public void noPdfViewerOpensNothing() {
        ManulActivity a = openFromHome();
        // With checkActivities on, an intent that no activity resolves is not recorded as started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(a, R.id.btnRotation);
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
