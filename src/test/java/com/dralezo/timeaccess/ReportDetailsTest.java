/*
 * Tests of the report history screen: the newest-first list with status icons, the warning when
 * the latest report is still processing, daily and ranged report requests made through the
 * Material date picker, and failed requests. pickAndConfirm drives the real picker dialog by
 * finding the grid cell whose item equals the day's UTC-midnight epoch millis, tapping it, then
 * pressing OK. Date-picking tests move the default zone west of UTC, where reading those millis in
 * local time gives the evening before. The zone captured at construction is restored after every
 * test.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

public class ReportDetailsTest extends AppTestBase {
    /**
     * Zero-padded, matching the names the backend gives, e.g. 01/03/2025.
     */
    private static final DateTimeFormatter DD_MM = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Read when the test instance is built, before any test changes the default, so restoreZone
     * can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A zone west of UTC, where the pickers' UTC midnight is the evening before. */
    private static void westOfUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    /** The picker the card opened, with the given days tapped (in the month it opens on), then OK. */
    private static void pickAndConfirm(ReportDetails a, int card, LocalDate... days) {
        click(a, card);
        // Runs the pending show transaction now, so the picker fragment can be found by its tag on
        // the next line.
        a.getSupportFragmentManager().executePendingTransactions();
        MaterialDatePicker<?> picker = (MaterialDatePicker<?>) a.getSupportFragmentManager().findFragmentByTag("MATERIAL_DATE_PICKER");
        waitFor(() -> picker.getDialog() != null && picker.getDialog().isShowing());
        View dialog = picker.getDialog().getWindow().getDecorView();
        for (LocalDate day : days) {
            // Picker grid items are boxed Long UTC-midnight millis; keeping this a Long lets
            // equals compare it with the item object.
            Long utc = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            // Retried until a cell matches, since the month grids may not have their items or
            // children yet.
            waitFor(() -> {
                for (GridView month : views(dialog, GridView.class)) {
                    for (int p = 0; p < month.getCount(); p++) {
                        if (utc.equals(month.getItemAtPosition(p))) {
                            // getChildAt takes an index among the visible children, so the adapter
                            // position is shifted by the first visible position.
                            return month.performItemClick(month.getChildAt(p - month.getFirstVisiblePosition()), p, p);
                        }
                    }
                }
                return false;
            });
        }
        // The confirm button's id comes from the Material library; assertTrue fails if no click
        // listener was set on it.
        assertTrue(dialog.findViewById(com.google.android.material.R.id.confirm_button).performClick());
    }

    @Test
    public void showsTheHistoryNewestFirst() {
        ReportDetails a = openReports();
        // Names are split around "For": the name keeps its trailing space and the date gets a
        // leading one.
        RecyclerView rv = rows(a, R.id.reportsrv, 2);
        View newest = rv.getChildAt(0), older = rv.getChildAt(1);
        assertEquals("Daily Report ", text(newest, R.id.tvReportName));
        assertEquals(" 04/03/2025", text(newest, R.id.tvReportDate));
        assertEquals("Processed", text(newest, R.id.tvReportStatus));
        assertEquals(R.drawable.checked, icon(newest, R.id.statusImg));
        assertEquals(" 03/03/2025", text(older, R.id.tvReportDate));
        assertEquals("Failed", text(older, R.id.tvReportStatus));
        assertEquals(R.drawable.del, icon(older, R.id.statusImg));
        // The latest one was processed: no warning.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only a processed report opens its files.
        assertFalse(older.performClick());
        // The processed row starts FilesActivity, passing the report JSON under "data"; its first
        // file is "f1".
        assertTrue(newest.performClick());
        Intent files = started(a, FilesActivity.class);
        assertEquals("f1", JsonParser.parseString(files.getStringExtra("data")).getAsJsonObject()
                .getAsJsonArray("files").get(0).getAsJsonObject().get("file").getAsString());

        // Its row, shown again for a report that is processing, opens nothing.
        record("reports", "_id", "r2").addProperty("status", "Processing");
        // Reloads in place; the wait is needed because the row updates only once the backend
        // answers.
        a.getReports();
        waitFor(() -> "Processing".equals(text(rv.getChildAt(0), R.id.tvReportStatus)));
        assertFalse(rv.getChildAt(0).performClick());
    }

    @Test
    public void warnsWhenTheLatestIsProcessingAndSaysWhenThereIsNone() {
        // A third report that is still processing becomes the newest row and triggers the warning
        // dialog.
        backend.state().getAsJsonArray("reports").add(JsonParser.parseString(
                "{\"_id\":\"r3\",\"name\":\"Monthly summary\",\"status\":\"Processing\",\"files\":[]}"));
        ReportDetails a = openReports();
        View newest = rows(a, R.id.reportsrv, 3).getChildAt(0);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("If you see 'Processing' for more than 15 minutes or your report generation 'Failed', please contact the customer support",
                shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The dismissal is posted to the main looper, so it must be idled before the dialog
        // reports it is hidden.
        shadowOf(getMainLooper()).idle();
        assertFalse(warning.isShowing());
        // A name without "For" is shown whole, with no date.
        assertEquals("Monthly summary", text(newest, R.id.tvReportName));
        assertEquals(View.GONE, newest.findViewById(R.id.tvReportDate).getVisibility());
        assertEquals(R.drawable.ic_access_time, icon(newest, R.id.statusImg));

        // With an empty reports array, a fresh screen shows the "No report history" toast instead
        // of rows.
        backend.state().add("reports", new JsonArray());
        start(ReportDetails.class, new Intent(app, ReportDetails.class));
        waitForToast("No report history");
    }

    @Test
    public void dailyReportForAPickedDate() {
        westOfUtc();
        ReportDetails a = openReports();
        rows(a, R.id.reportsrv, 2);
        // The first of the current UTC month always lies in the month the picker opens on, which
        // pickAndConfirm needs.
        LocalDate day = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1);
        pickAndConfirm(a, R.id.btndaily, day);
        waitForToast("Check Mail");
        RecyclerView rv = rows(a, R.id.reportsrv, 3);
        // Even west of UTC, the name carries the picked day rather than the day before.
        assertEquals("Daily Report For " + DD_MM.format(day), latestReport().get("name").getAsString());
        assertEquals(" " + DD_MM.format(day), text(rv.getChildAt(0), R.id.tvReportDate));
        assertEquals("Processed", text(rv.getChildAt(0), R.id.tvReportStatus));
    }

    @Test
    public void reportForAPickedRange() {
        westOfUtc();
        ReportDetails a = openReports();
        rows(a, R.id.reportsrv, 2);
        LocalDate first = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1), last = first.plusDays(2);
        // The range card's picker takes two taps, start then end, here three days inclusive.
        pickAndConfirm(a, R.id.btnMonthly, first, last);
        waitForToast("Check Mail");
        RecyclerView rv = rows(a, R.id.reportsrv, 3);
        String range = DD_MM.format(first) + " - " + DD_MM.format(last);
        assertEquals("Ranged Report For " + range, latestReport().get("name").getAsString());
        assertEquals(" " + range, text(rv.getChildAt(0), R.id.tvReportDate));
        // Three days, one row per registered user and day.
        assertEquals(1 + 3 * 5, latestReportFile().split("\n").length);
    }

    @Test
    public void aReportRequestThatFailsIsToldAndStopsTheSpinner() {
        ReportDetails a = openReports();
        rows(a, R.id.reportsrv, 2);
        LocalDate day = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1);
        // With an "expired" token the backend refuses the request, and the screen shows
        // "Unauthorized".
        account().addProperty("token", "expired");
        pickAndConfirm(a, R.id.btndaily, day);
        waitForToast("Unauthorized");
        backend.stop();
        pickAndConfirm(a, R.id.btndaily, day);
        waitForToast("Could not reach the server");
        // The spinner must be hidden after a failed daily request and again after a failed range
        // request.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        // Clears the earlier identical toast so that the next wait can only match the range
        // request's own failure.
        ShadowToast.reset();
        pickAndConfirm(a, R.id.btnMonthly, day, day.plusDays(1));
        waitForToast("Could not reach the server");
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar).getVisibility());
    }
}
