/*
 * Tests of FilesActivity, opened from the newest report's row in ReportDetails. Tapping a file row
 * downloads that file into cache/reports and then starts an ACTION_VIEW intent with a FileProvider
 * content URI and read permission granted. The saved bytes are compared with reportFile's text for
 * the same file id. Reports added to the backend state check a name that climbs out of
 * cache/reports, a device with no viewer, a name without an extension and a file id the backend
 * does not have.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class FilesActivityTest extends AppTestBase {

    /** FilesActivity as the newest report's row opens it. */
    private FilesActivity openNewestReport(int files) {
        // Row 0 of the reports list is the report opened, so a report added to the backend state
        // before this call is the one shown; files is how many rows filesRV must hold.
        ReportDetails reports = openReports();
        RecyclerView rv = reports.findViewById(R.id.reportsrv);
        waitFor(() -> rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
        // The report row only starts FilesActivity by intent; that intent is launched here by
        // hand.
        FilesActivity a = start(FilesActivity.class, started(reports, FilesActivity.class));
        rows(a, R.id.filesRV, files);
        return a;
    }

    private byte[] built(String fileId) {
        // Expected content of a downloaded file: the UTF-8 bytes of the text built for that file
        // id.
        return reportFile(fileId).getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsAFileAndOffersItToAViewer() throws Exception {
        FilesActivity a = openNewestReport(1);
        View row = ((RecyclerView) a.findViewById(R.id.filesRV)).getChildAt(0);
        assertEquals("daily_2025-03-04.csv", text(row, R.id.tvFileName));
        assertEquals(R.drawable.csv, icon(row, R.id.notificationImage));

        row.performClick();
        AtomicReference<Intent> view = new AtomicReference<>();
        // The download runs asynchronously, so the loop polls for the started activity and keeps
        // the first one seen, because getNextStartedActivity removes it from the queue.
        waitFor(() -> { view.compareAndSet(null, shadowOf(a).getNextStartedActivity()); return view.get() != null; });
        assertEquals(Intent.ACTION_VIEW, view.get().getAction());
        assertEquals("content://com.dralezo.timeaccess.fileprovider/reports/daily_2025-03-04.csv", view.get().getData().toString());
        assertTrue((view.get().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(built("f1"), Files.readAllBytes(new File(app.getCacheDir(), "reports/daily_2025-03-04.csv").toPath()));
    }

    @Test
    public void keepsNamesInsideReportsAndSaysWhenNoViewerIsThere() throws Exception {
        backend.state().getAsJsonArray("reports").add(JsonParser.parseString("{\"_id\":\"r3\",\"name\":\"Copy For 04/03/2025\","
                + "\"status\":\"Processed\",\"files\":[{\"filename\":\"../escape.csv\",\"file\":\"f1\"},{\"filename\":\"kept.csv\",\"file\":\"f1\"}]}"));
        FilesActivity a = openNewestReport(2);
        // checkActivities(true) makes starting an activity fail when nothing resolves the intent,
        // as on a device with no viewer app.
        shadowOf(a.getApplication()).checkActivities(true);
        RecyclerView rv = a.findViewById(R.id.filesRV);

        // A name that climbs out of cache/reports is neither written nor opened.
        row(rv, "../escape.csv").performClick();
        // Lets any work from the refused tap finish before the next row is tapped.
        settle();
        // Saved, but no app on the device views it.
        row(rv, "kept.csv").performClick();
        waitForToast("No handler found to open this file");
        assertArrayEquals(built("f1"), Files.readAllBytes(new File(app.getCacheDir(), "reports/kept.csv").toPath()));
        assertFalse(new File(app.getCacheDir(), "escape.csv").exists());
        // The single toast is the no-handler one, so the refused name showed no toast of its own.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void listsANameWithoutADotAndSaysWhenAFileIsGone() {
        backend.state().getAsJsonArray("reports").add(JsonParser.parseString("{\"_id\":\"r3\",\"name\":\"Copy For 04/03/2025\","
                + "\"status\":\"Processed\",\"files\":[{\"filename\":\"notes\",\"file\":\"f1\"},{\"filename\":\"gone.csv\",\"file\":\"f9\"}]}"));
        RecyclerView rv = openNewestReport(2).findViewById(R.id.filesRV);
        // A name without a dot is still listed exactly as given.
        assertEquals("notes", text(rv.getChildAt(0), R.id.tvFileName));
        // The backend has no file f9, so tapping this row ends with "No such file".
        row(rv, "gone.csv").performClick();
        waitForToast("No such file");
    }
}
