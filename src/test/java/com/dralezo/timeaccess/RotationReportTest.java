/*
 * Tests of the rotation report flow. Users are picked on AssignRShift, two or three shifts on
 * RotationShiftActivity, and calendar days are then assigned to one shift at a time on
 * SetRotationDatesActivity, whose switches choose the active shift. The chosen user IDs and shifts
 * travel between the screens as "userid" and "shifts" intent extras. Each test starts the next
 * screen from the intent the previous one started. The backend then builds a CSV report, whose
 * lines are checked for day, employee ID, name, shift and start and end times.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RotationReportTest extends AppTestBase {

    /** A tap on the day's cell of the calendar. */
    private static void tapDay(Activity a, LocalDate day) {
        waitFor(() -> {
            for (GridView g : views(a.findViewById(R.id.calendarView), GridView.class)) {
                for (int p = 0; p < g.getCount(); p++) {
                    Object item = g.getItemAtPosition(p);
                    View cell = g.getChildAt(p - g.getFirstVisiblePosition());
                    if (item instanceof Date && cell != null
                            && day.equals(((Date) item).toInstant().atZone(ZoneId.systemDefault()).toLocalDate())) {
                        return g.performItemClick(cell, p, p);
                    }
                }
            }
            return false;
        });
    }

    /**
     * No zero padding, e.g. 16/3/2025, matching the report name and CSV dates.
     */
    private static String dmy(LocalDate d) {
        return d.getDayOfMonth() + "/" + d.getMonthValue() + "/" + d.getYear();
    }

    /** The lines of the CSV file of the report the backend built last. */
    private List<String> lastReport(String name) {
        assertEquals(name, latestReport().get("name").getAsString());
        return Arrays.asList(latestReportFile().split("\n"));
    }

    /**
     * Reaches AssignRShift through the report screen's rotation card and waits for all five users.
     */
    private AssignRShift openUsers() {
        ReportDetails reports = openReports();
        AssignRShift a = start(AssignRShift.class, open(reports, R.id.btnRotation, AssignRShift.class));
        rows(a, R.id.rvRegs, 5);
        return a;
    }

    @Test
    public void mailsARotationForPickedUsersShiftsAndDays() {
        AssignRShift users = openUsers();
        RecyclerView rv = users.findViewById(R.id.rvRegs);
        row(rv, "Asha Verma").performClick();
        row(rv, "Sara Khan").performClick();
        click(users, R.id.btnChooseShift);
        RotationShiftActivity shifts = start(RotationShiftActivity.class, started(users, RotationShiftActivity.class));
        RecyclerView srv = rows(shifts, R.id.rvShifts, 3);
        row(srv, "Night").performClick();
        row(srv, "General").performClick();
        click(shifts, R.id.button4);
        SetRotationDatesActivity dates = start(SetRotationDatesActivity.class, started(shifts, SetRotationDatesActivity.class));
        List<Switch> switches = views(dates.findViewById(R.id.linearLayout), Switch.class);
        assertEquals("Night", switches.get(0).getText().toString());
        assertEquals("General", switches.get(1).getText().toString());
        // The first picked shift is active when the screen opens.
        assertTrue(switches.get(0).isChecked());

        // Day 16 and the two days after it stay in the current month, since every month has at
        // least 28 days.
        LocalDate day = LocalDate.now().withDayOfMonth(16);
        tapDay(dates, day);
        tapDay(dates, day.plusDays(1));
        // Turning on the second shift turns the first off, so the next tapped day goes to General.
        switches.get(1).performClick();
        assertFalse(switches.get(0).isChecked());
        tapDay(dates, day.plusDays(2));
        click(dates, R.id.button4);
        waitForToast("Check Mail");
        assertTrue(dates.isFinishing());
        List<String> csv = lastReport("Rotational Report For " + dmy(day) + " - " + dmy(day.plusDays(2)));
        assertEquals(1 + 3 * 2, csv.size());
        assertTrue(csv.get(1).startsWith(dmy(day) + ",EMP-1,Asha Verma,Night,22:00,06:00,"));
        assertTrue(csv.get(4).startsWith(dmy(day.plusDays(1)) + ",EMP-5,Sara Khan,Night,22:00,06:00,"));
        assertTrue(csv.get(5).startsWith(dmy(day.plusDays(2)) + ",EMP-1,Asha Verma,General,09:00,18:00,"));
    }

    @Test
    public void usersHiddenBySearchStaySelected() {
        AssignRShift users = openUsers();
        RecyclerView rv = users.findViewById(R.id.rvRegs);
        // The button stays disabled until at least one user is picked.
        assertFalse(users.findViewById(R.id.btnChooseShift).isEnabled());
        row(rv, "Asha Verma").performClick();
        search(users, "sara");
        rows(users, R.id.rvRegs, 1);
        row(rv, "Sara Khan").performClick();
        click(users, R.id.btnChooseShift);
        // Asha, picked before the search hid her, is still sent; the extra holds "_id" values such
        // as ru1, not EMP IDs.
        assertEquals(Arrays.asList("ru1", "ru5"), started(users, RotationShiftActivity.class).getStringArrayListExtra("userid"));
    }

    @Test
    public void aRefusedUserListIsShownAndLeavesTheScreenUsable() {
        signIn();
        account().addProperty("token", "expired");
        AssignRShift a = start(AssignRShift.class, new Intent());
        // The progress dialog must close after the refused load.
        waitFor(() -> !a.pd.isShowing());
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
        ((CheckBox) a.findViewById(R.id.checkBox)).setChecked(true);
        search(a, "sara");
        assertFalse(a.findViewById(R.id.btnChooseShift).isEnabled());
    }

    @Test
    public void twoToThreeShiftsInPickOrderAndEachDayToOneShift() {
        // A fourth shift starting at 14:00 for 8 hours, which later shows in the CSV as 14:00 to
        // 22:00.
        backend.state().getAsJsonArray("shifts").add(JsonParser.parseString("{\"_id\":\"sh4\",\"name\":\"Evening\",\"days\":[1,1,1,1,1,0,0],"
                + "\"start_hrs\":14,\"start_mins\":0,\"duration_hrs\":8,\"duration_mins\":0,\"grace_mins\":10,\"overt_allow\":false,\"lunch_allow\":false,\"paid_leaves\":10}"));
        signIn();
        ArrayList<String> ravi = new ArrayList<>(Arrays.asList("ru2"));
        RotationShiftActivity shifts = start(RotationShiftActivity.class, new Intent(app, RotationShiftActivity.class).putStringArrayListExtra("userid", ravi));
        RecyclerView rv = rows(shifts, R.id.rvShifts, 4);
        row(rv, "General").performClick();
        // One pick keeps the button disabled; a second pick enables it.
        assertFalse(shifts.findViewById(R.id.button4).isEnabled());
        row(rv, "Night").performClick();
        assertTrue(shifts.findViewById(R.id.button4).isEnabled());
        row(rv, "Morning").performClick();
        // A fourth pick drops the first.
        row(rv, "Evening").performClick();
        click(shifts, R.id.button4);
        Intent next = started(shifts, SetRotationDatesActivity.class);
        List<String> picked = new ArrayList<>();
        for (Shift s : next.<Shift>getParcelableArrayListExtra("shifts")) picked.add(s.getName());
        // The result keeps pick order, and the user list passes through unchanged.
        assertEquals(Arrays.asList("Night", "Morning", "Evening"), picked);
        assertEquals(ravi, next.getStringArrayListExtra("userid"));

        SetRotationDatesActivity dates = start(SetRotationDatesActivity.class, next);
        List<Switch> switches = views(dates.findViewById(R.id.linearLayout), Switch.class);
        // No day assigned: the backend refuses and the screen stays.
        click(dates, R.id.button4);
        settle();
        assertFalse(dates.isFinishing());

        LocalDate day = LocalDate.now().withDayOfMonth(16);
        tapDay(dates, day);
        // A press the backend refuses leaves nothing behind for the next one.
        String token = account().get("token").getAsString();
        account().addProperty("token", "expired");
        click(dates, R.id.button4);
        settle();
        account().addProperty("token", token);
        // With no shift on, the calendar is hidden.
        switches.get(0).performClick();
        assertEquals(View.INVISIBLE, dates.findViewById(R.id.calendarView).getVisibility());
        assertEquals(View.VISIBLE, dates.findViewById(R.id.tvNoShift).getVisibility());
        switches.get(2).performClick();
        assertEquals(View.VISIBLE, dates.findViewById(R.id.calendarView).getVisibility());
        // A day of another shift is only freed by the first tap.
        tapDay(dates, day);
        tapDay(dates, day.plusDays(1));
        click(dates, R.id.button4);
        waitForToast("Check Mail");
        List<String> csv = lastReport("Rotational Report For " + dmy(day.plusDays(1)) + " - " + dmy(day.plusDays(1)));
        assertEquals(2, csv.size());
        assertTrue(csv.get(1).startsWith(dmy(day.plusDays(1)) + ",EMP-2,Ravi Kumar,Evening,14:00,22:00,"));
    }
}
