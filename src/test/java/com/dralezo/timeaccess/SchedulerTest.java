/*
 * Tests of the screen that schedules report mails. It loads the backend's "schedule" object and
 * shows its India-time "dtime" in the device zone. Days appear as coloured toggles and file types
 * as check boxes. Saving writes "dmail", "dtime" converted back to India time, the 7-flag
 * Monday-first "dmailarr" and the 4-flag "dfile_select", then finishes. The tests also cover an
 * empty selection, refused or unreachable loads and saves, and a zone west of UTC.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.TimeZone;

public class SchedulerTest extends AppTestBase {
    /**
     * The backend keeps schedule times in this zone.
     */
    private static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    /**
     * Monday first, in the same order as the "dmailarr" flags.
     */
    private static final int[] DAYS = {R.id.monday, R.id.tuesday, R.id.wed, R.id.thurs, R.id.friday, R.id.sat, R.id.sun};
    /**
     * In the order of the "dfile_select" flags.
     */
    private static final int[] FILES = {R.id.chkbxNormal, R.id.chkbxLogs, R.id.chkbxAbsent, R.id.chkbxManual};

    /**
     * Uses today's date so today's offsets apply, and keeps only the time; e.g. 09:30 at UTC+5:30
     * is 04:00 UTC, which is 23:00 at UTC-5.
     */
    private static LocalTime convert(LocalTime t, ZoneId from, ZoneId to) {
        return LocalDate.now().atTime(t).atZone(from).withZoneSameInstant(to).toLocalTime();
    }

    /** A tap on a check box (which has no click listener, so click() can't be used). */
    private static void tick(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private JsonObject stored() {
        return backend.state().getAsJsonObject("schedule");
    }

    /** The days shown on (1) or off (0) and the file types checked, as the backend keeps them. */
    private static String shown(Activity a, int[] ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            View v = a.findViewById(id);
            // Day views aren't check boxes; a day counts as on when its ColorDrawable background
            // is colorPrimary.
            boolean on = v instanceof CheckBox ? ((CheckBox) v).isChecked()
                    : ((ColorDrawable) v.getBackground()).getColor() == a.getColor(R.color.colorPrimary);
            // Produces "[1,0,…]" with no spaces, so it can be compared directly with Gson's
            // JsonArray.toString().
            s.append(s.length() == 0 ? "[" : ",").append(on ? 1 : 0);
        }
        return s.append("]").toString();
    }

    private static SchedulerActivity loaded(ReportDetails reports) {
        SchedulerActivity a = start(SchedulerActivity.class, open(reports, R.id.btnSchedule, SchedulerActivity.class));
        // Lets the schedule load finish before the test reads the views.
        settle();
        return a;
    }

    @Test
    public void showsTheStoredScheduleAndSavesChanges() {
        ReportDetails reports = openReports();
        SchedulerActivity a = loaded(reports);
        TimePicker picker = a.findViewById(R.id.timePicker1);
        assertTrue(((CheckBox) a.findViewById(R.id.checkBoxMain)).isChecked());
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(View.GONE, ((ViewGroup) picker.getChildAt(0)).getChildAt(4).getVisibility());
        LocalTime onDevice = convert(LocalTime.of(9, 30), IST, ZoneId.systemDefault());
        assertEquals(onDevice.getHour(), picker.getHour());
        assertEquals(onDevice.getMinute(), picker.getMinute());
        // The stored schedule has Monday to Friday on and the first and third file types checked.
        assertEquals("[1,1,1,1,1,0,0]", shown(a, DAYS));
        assertEquals("[1,0,1,0]", shown(a, FILES));

        // Saturday is turned on, Normal off and Logs on, giving [1,1,1,1,1,1,0] and [0,1,1,0].
        click(a, R.id.sat);
        tick(a, R.id.chkbxNormal);
        tick(a, R.id.chkbxLogs);
        picker.setHour(18);
        picker.setMinute(45);
        click(a, R.id.btnSave);
        waitForToast("Changes saved");
        assertTrue(a.isFinishing());
        assertTrue(stored().get("dmail").getAsBoolean());
        assertEquals(convert(LocalTime.of(18, 45), ZoneId.systemDefault(), IST).toString(), stored().get("dtime").getAsString());
        assertEquals("[1,1,1,1,1,1,0]", stored().get("dmailarr").toString());
        assertEquals("[0,1,1,0]", stored().get("dfile_select").toString());

        // The next open shows them.
        SchedulerActivity again = loaded(reports);
        picker = again.findViewById(R.id.timePicker1);
        // Reopening converts the stored India time back, so the picker shows 18:45 again.
        assertEquals(18, picker.getHour());
        assertEquals(45, picker.getMinute());
        assertEquals("[1,1,1,1,1,1,0]", shown(again, DAYS));
        assertEquals("[0,1,1,0]", shown(again, FILES));
    }

    @Test
    public void savesAScheduleThatLoadedAsOff() {
        stored().addProperty("dmail", false);
        SchedulerActivity a = loaded(openReports());
        assertFalse(((CheckBox) a.findViewById(R.id.checkBoxMain)).isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.timePicker1).getVisibility());
        assertFalse(a.findViewById(R.id.chkbxNormal).isEnabled());
        // Saving while off sends 00:00 and all-zero flags rather than the values that were loaded.
        click(a, R.id.btnSave);
        waitForToast("Changes saved");
        assertFalse(stored().get("dmail").getAsBoolean());
        assertEquals("00:00", stored().get("dtime").getAsString());
        assertEquals("[0,0,0,0,0,0,0]", stored().get("dmailarr").toString());
        assertEquals("[0,0,0,0]", stored().get("dfile_select").toString());
    }

    @Test
    public void anOnScheduleNeedsADayAFileAndTheServersYes() {
        stored().addProperty("dmail", false);
        SchedulerActivity a = loaded(openReports());
        tick(a, R.id.checkBoxMain);
        click(a, R.id.btnSave);
        // The toast is read without waiting, so the day check runs before any backend call; the
        // file check comes next.
        assertEquals("Please select atleast one day", ShadowToast.getTextOfLatestToast());
        click(a, R.id.friday);
        click(a, R.id.btnSave);
        assertEquals("Please select atleast one file", ShadowToast.getTextOfLatestToast());
        tick(a, R.id.chkbxManual);
        account().addProperty("token", "expired");
        click(a, R.id.btnSave);
        // A refused save keeps the screen open and leaves the stored schedule off.
        waitForToast("Fail");
        assertFalse(a.isFinishing());
        assertFalse(stored().get("dmail").getAsBoolean());
    }

    @Test
    public void aScheduleTurnedOnSendsThePickersTimeInIndiaTime() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            stored().addProperty("dmail", false);
            SchedulerActivity a = loaded(openReports());
            tick(a, R.id.checkBoxMain);
            click(a, R.id.friday);
            tick(a, R.id.chkbxManual);
            TimePicker picker = a.findViewById(R.id.timePicker1);
            // The picker's time is read before saving, since the value sent is converted from it.
            LocalTime shown = LocalTime.of(picker.getHour(), picker.getMinute());
            click(a, R.id.btnSave);
            waitForToast("Changes saved");
            LocalTime sent = LocalTime.parse(stored().get("dtime").getAsString());
            // The clock may pass a minute between the two reads.
            long apart = Math.abs(Duration.between(convert(shown, ZoneId.systemDefault(), IST), sent).toMinutes());
            // An apart value near a whole day covers a wrap at midnight, e.g. 23:59 against 00:00
            // is 1439 minutes.
            assertTrue(sent.toString(), apart <= 1 || apart >= 24 * 60 - 1);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aFailedLoadIsToldAndLeavesNothingToSave() {
        ReportDetails reports = openReports();
        account().addProperty("token", "expired");
        SchedulerActivity a = loaded(reports);
        // After a refused load, Save stays disabled; the same holds when the backend can't be
        // reached.
        assertEquals("Fail", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.btnSave).isEnabled());
        backend.stop();
        a = start(SchedulerActivity.class, open(reports, R.id.btnSchedule, SchedulerActivity.class));
        waitForToast("Could not reach the server");
        assertFalse(a.findViewById(R.id.btnSave).isEnabled());
    }
}
