/*
 * Tests of the holiday screens against the test backend. HolidaysActivity lists one card per
 * holiday, May before April before March in the first test, and deletes a card by swipe and
 * confirmation. AssignHolidayActivity declares a holiday for chosen users on days picked in the
 * calendar dialog, then asks for a message in a second dialog. The backend keeps dates as d/M/yyyy
 * strings; a card shows month and year, the user names, and day chips in linearLayout2, with more
 * days or names shown on tap. Refusal cases cover days from two months, an empty message, and
 * loads failing with an expired token or a stopped backend.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.applandeo.materialcalendarview.CalendarView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class HolidaysTest extends AppTestBase {

    private static int chips(View card) {
        // Counts the date chips on a holiday card.
        return ((ViewGroup) card.findViewById(R.id.linearLayout2)).getChildCount();
    }

    /** A day of the month that is {@code months} after this one. */
    private static Calendar day(int months, int day) {
        // The month is moved while on day 1 and the wanted day is set afterwards, so day must
        // exist in the target month; the tests use 10 and 12.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, months);
        c.set(Calendar.DAY_OF_MONTH, day);
        return c;
    }

    /** Selects the days in the date picker showing now and presses its OK button. */
    private static void pickDays(Activity a, Calendar... days) {
        // btnChooseShift opens the calendar dialog, and the first child of its calendarContainer
        // is the CalendarView whose selection is set directly.
        click(a, R.id.btnChooseShift);
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup box = d.findViewById(com.applandeo.materialcalendarview.R.id.calendarContainer);
        ((CalendarView) box.getChildAt(0)).setSelectedDates(Arrays.asList(days));
        // performClick returns true only when the OK button has a click listener.
        assertTrue(d.findViewById(com.applandeo.materialcalendarview.R.id.positiveButton).performClick());
    }

    @Test
    public void listsCardsByMonthAndDeletes() throws Exception {
        signIn();
        JsonArray list = backend.state().getAsJsonArray("holidays");
        // h3 has seven May 2025 dates and four names. h4's date is not in d/M/yyyy form and gets
        // no card, so three cards show.
        list.add(JsonParser.parseString("{\"id\":\"h3\",\"msg\":\"Audit\",\"date\":[\"1/5/2025\",\"2/5/2025\",\"3/5/2025\","
                + "\"4/5/2025\",\"5/5/2025\",\"6/5/2025\",\"9/5/2025\"],\"names\":[\"A\",\"B\",\"C\",\"D\"]}"));
        list.add(JsonParser.parseString("{\"id\":\"h4\",\"msg\":\"Bad\",\"date\":[\"2025-06-01\"],\"names\":[\"A\"]}"));
        Activity a = fromHome(R.id.btnHolidays, HolidaysActivity.class).get();
        RecyclerView rv = a.findViewById(R.id.rvHolidays);
        rows(rv, 3);
        assertEquals(Arrays.asList("Audit", "Stock taking", "Holi"), texts(rv, R.id.tvLoc));
        assertEquals(Arrays.asList("May, 2025", "April, 2025", "March, 2025"), texts(rv, R.id.tvDate));
        // Each name ends with a newline, and Audit's card shows only three of its four names until
        // tvViewAll is tapped.
        assertEquals(Arrays.asList("A\nB\nC\n", "Ravi Kumar\n", "Asha Verma\nRavi Kumar\nSara Khan\n"), texts(rv, R.id.tvUsers));
        View audit = row(rv, 0);
        // Audit shows six of its seven days as chips until tvViewDateAll reveals all seven.
        assertEquals(6, chips(audit));
        assertTrue(audit.findViewById(R.id.tvViewDateAll).performClick());
        assertEquals(7, chips(audit));
        assertTrue(audit.findViewById(R.id.tvViewAll).performClick());
        assertEquals("A\nB\nC\nD\n", text(audit, R.id.tvUsers));

        // Row 1 is Stock taking; once it is deleted the backend keeps its other three holidays, h4
        // included.
        swipe(rv, 1);
        answer("Do you really want to delete this holiday?", DialogInterface.BUTTON_POSITIVE);
        waitForSnackbar(a, "Holiday deleted");
        rows(rv, 2);
        assertEquals(Arrays.asList("Audit", "Holi"), texts(rv, R.id.tvLoc));
        assertEquals(3, list.size());
        assertFalse(list.toString().contains("Stock taking"));

        account().addProperty("token", "expired");
        // An expired token and then a stopped backend must each fail the delete and keep the row.
        failedDelete(a, rv, 0, "Do you really want to delete this holiday?", "Unauthorized");
        backend.stop();
        failedDelete(a, rv, 0, "Do you really want to delete this holiday?", "Could not reach the server");
    }

    @Test
    public void declaresAHolidayThatIsListed() {
        signIn();
        // The list is kept as a controller, stopped while the form is open and resumed later to
        // check that it reloads.
        ActivityController<HolidaysActivity> list = Robolectric.buildActivity(HolidaysActivity.class).setup();
        rows(list.get().findViewById(R.id.rvHolidays), 2);
        click(list.get(), R.id.add_fab);
        Activity a = follow(list.get(), AssignHolidayActivity.class).get();
        list.pause().stop();
        RecyclerView rv = a.findViewById(R.id.rvRegs);
        rows(rv, 5);
        // The day picker stays disabled until at least one of the five users is chosen.
        assertFalse(a.findViewById(R.id.btnChooseShift).isEnabled());
        // Rows 0 and 2 are sent as EMP-1 and EMP-3 and appear on the new card as Asha Verma and
        // Meena Iyer.
        row(rv, 0).performClick();
        row(rv, 2).performClick();

        // Both days fall in next month, so the single-month rule is met.
        Calendar d1 = day(1, 10), d2 = day(1, 12);
        pickDays(a, d1, d2);
        // After OK, the message dialog is the newest dialog.
        Dialog message = ShadowDialog.getLatestDialog();
        ((EditText) message.findViewById(R.id.cphvalue)).setText("office closed");
        message.findViewById(R.id.btnSet).performClick();
        waitForToast("Holiday declared");
        assertTrue(a.isFinishing());
        follow(a, HomeActivity.class);

        JsonArray all = backend.state().getAsJsonArray("holidays");
        JsonObject h = all.get(all.size() - 1).getAsJsonObject();
        // The message is stored with its first letter capitalised, "office closed" becoming
        // "Office closed".
        assertEquals("Office closed", h.get("msg").getAsString());
        SimpleDateFormat dmy = new SimpleDateFormat("d/M/yyyy", Locale.US);
        // Days are sent as d/M/yyyy without leading zeros, for example the 10th of April 2025 as
        // 10/4/2025.
        assertEquals("[\"" + dmy.format(d1.getTime()) + "\",\"" + dmy.format(d2.getTime()) + "\"]", h.get("date").toString());
        assertEquals("[\"EMP-1\",\"EMP-3\"]", h.get("user_id").toString());

        // The stopped list resumes and must fetch again, so waitFor polls until the third card is
        // in the adapter.
        list.restart().start().resume();
        waitFor(() -> ((RecyclerView) list.get().findViewById(R.id.rvHolidays)).getAdapter().getItemCount() == 3);
        RecyclerView hv = list.get().findViewById(R.id.rvHolidays);
        rows(hv, 3);
        View card = row(hv, 0);
        assertEquals("Office closed", text(card, R.id.tvLoc));
        // The new card is headed by the month and year of its days, such as "April, 2025".
        assertEquals(new SimpleDateFormat("MMMM, yyyy", Locale.US).format(d1.getTime()), text(card, R.id.tvDate));
        assertEquals("Asha Verma\nMeena Iyer\n", text(card, R.id.tvUsers));
    }

    @Test
    public void daysOfTwoMonthsOrNoMessageAreRefused() {
        signIn();
        Activity a = Robolectric.buildActivity(AssignHolidayActivity.class).setup().get();
        rows(a.findViewById(R.id.rvRegs), 5);
        // Ticking checkBox enables the day picker without tapping any user row.
        a.findViewById(R.id.checkBox).performClick();
        assertTrue(a.findViewById(R.id.btnChooseShift).isEnabled());
        String refused = "Declaring holiday from multiple months is not supported, declare two holidays to achieve the same";
        // Days in two different months are refused with a toast, and no message dialog opens,
        // which is why the newest dialog has no cphvalue field.
        pickDays(a, day(1, 10), day(2, 10));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.cphvalue));

        pickDays(a, day(1, 10));
        Dialog message = ShadowDialog.getLatestDialog();
        // Pressing set with an empty message turns the prompt red and sends nothing, so the
        // backend keeps its two holidays.
        message.findViewById(R.id.btnSet).performClick();
        assertEquals(Color.RED, ((TextView) message.findViewById(R.id.textView7)).getCurrentTextColor());
        assertEquals(2, backend.state().getAsJsonArray("holidays").size());

        account().addProperty("token", "expired");
        // The activity loads its users when created; a failed load must still dismiss its progress
        // dialog pd, with the expired token here and with the stopped backend after it.
        AssignHolidayActivity unauthorized = Robolectric.buildActivity(AssignHolidayActivity.class).setup().get();
        waitForToast("Unauthorized");
        assertFalse(unauthorized.pd.isShowing());
        backend.stop();
        AssignHolidayActivity offline = Robolectric.buildActivity(AssignHolidayActivity.class).setup().get();
        waitForToast("Could not reach the server");
        assertFalse(offline.pd.isShowing());
    }
}
