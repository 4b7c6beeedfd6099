/*
 * Robolectric tests of the shift form in CreateShiftActivity, checked against the test backend's
 * shifts array and the ShiftsActivity list. A new shift is entered field by field through
 * number-picker and list dialogs, saved, compared as JSON and then found again in the reloaded
 * list. Other cases cover an existing shift opened from its row and updated under the same _id,
 * local refusals of a bad form, and a failed send that leaves the create button usable. pick and
 * choose act on the newest dialog, so each field has to be set before the next one is clicked.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CreateShiftTest extends AppTestBase {

    /** Sets a number through the field's number picker. */
    static void pick(Activity a, int id, int value) {
        // Clicking the field opens its picker dialog, which must be the newest dialog for the
        // lookup on the next line to find it.
        click(a, id);
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(value);
        d.findViewById(R.id.button1).performClick();
    }

    /** Chooses item i of the field's list of minutes. */
    static void choose(Activity a, int id, int i) {
        // The item is clicked with position and id both i, so the value set depends on the order
        // of the dialog's list, not on a typed number.
        click(a, id);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
    }

    /**
     * Sets a valid shift: start at start:30, duration hours:00, lunch at lunch:00 and two paid
     * leaves. It picks list items 0, 3 and 1 for grace, overtime and lunch duration;
     * createsAShiftThatIsListed reads these back as grace 30, overtime 1 h 30 and lunch 45
     * minutes.
     */
    static void fill(Activity a, String name, int start, int hours, int lunch) {
        type(a, R.id.etName, name);
        pick(a, R.id.etStartHrs, start);
        pick(a, R.id.etStartMins, 30);
        pick(a, R.id.etDurationHrs, hours);
        pick(a, R.id.etDurationMins, 0);
        choose(a, R.id.etGrace, 0);
        choose(a, R.id.etovermint, 3);
        pick(a, R.id.etLunchStartHrs, lunch);
        pick(a, R.id.etLunchStartMins, 0);
        choose(a, R.id.etLunchdurMins, 1);
        pick(a, R.id.etpaidleaves, 2);
    }

    /**
     * Reads from the backend's state rather than the screen, so i follows the backend array; index
     * 3 is the first shift after the three already there.
     */
    private JsonObject shift(int i) {
        return backend.state().getAsJsonArray("shifts").get(i).getAsJsonObject();
    }

    @Test
    public void createsAShiftThatIsListed() {
        signIn();
        // The list is kept as a controller so it can be stopped while the form is open and resumed
        // afterwards, which tests that it reloads.
        ActivityController<ShiftsActivity> list = Robolectric.buildActivity(ShiftsActivity.class).setup();
        rows(list.get().findViewById(R.id.rvShifts), 3);
        click(list.get(), R.id.add_fab);
        Activity a = follow(list.get(), CreateShiftActivity.class).get();
        list.pause().stop();

        // Evening runs from 14:30 for 8 hours, so until 22:30, and lunch at 18:00 falls inside it,
        // which lets the lunch check pass.
        fill(a, "Evening", 14, 8, 18);
        ((CheckBox) a.findViewById(R.id.mon)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.friday)).setChecked(true);
        click(a, R.id.btnCreate);
        waitForToast("Shift created");
        assertTrue(a.isFinishing());
        // days holds one flag per weekday from Monday on, so mon and friday give [1,0,0,0,1,0,0];
        // overtime 90 minutes is split into overt_hrs 1 and overt_mins 30.
        JsonObject s = shift(3), want = JsonParser.parseString("{name:Evening,days:[1,0,0,0,1,0,0],start_hrs:14,start_mins:30,"
                + "duration_hrs:8,duration_mins:0,grace_mins:30,overt_allow:true,overt_hrs:1,overt_mins:30,lunch_allow:true,"
                + "lunch_start_hrs:18,lunch_start_mins:0,lunch_dur_mins:45,paid_leaves:2}").getAsJsonObject();
        // The backend assigns _id, so it is copied into the expected object before the whole
        // objects are compared.
        want.add("_id", s.get("_id"));
        assertEquals(want, s);

        // Resuming the stopped list has to fetch again; waitFor polls until the adapter holds the
        // fourth shift before its rows are checked.
        list.restart().start().resume();
        waitFor(() -> ((RecyclerView) list.get().findViewById(R.id.rvShifts)).getAdapter().getItemCount() == 4);
        RecyclerView rv = list.get().findViewById(R.id.rvShifts);
        rows(rv, 4);
        assertEquals("Evening", texts(rv, R.id.tvShiftName).get(3));
    }

    @Test
    public void editsAShiftByItsId() {
        signIn();
        Activity list = Robolectric.buildActivity(ShiftsActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rvShifts);
        rows(rv, 3);
        // Row 0 is the shift sh1, General, and opens the form with its stored values filled in.
        row(rv, 0).performClick();
        Activity a = follow(list, CreateShiftActivity.class).get();
        assertEquals("General", text(a, R.id.etName));
        // General has p_grace_mins 5 and overtime off; the update below must keep both unchanged.
        assertEquals("5", text(a, R.id.etPGrace));
        assertEquals("13", text(a, R.id.etLunchStartHrs));
        assertEquals("45", text(a, R.id.etLunchdurMins));
        assertFalse(((CheckBox) a.findViewById(R.id.notifyover)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.sat)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.sun)).isChecked());

        // Only the name and the duration hours change, so the update must keep _id sh1 and must
        // not add a fourth shift.
        type(a, R.id.etName, "General B");
        pick(a, R.id.etDurationHrs, 10);
        click(a, R.id.btnCreate);
        waitForToast("Shift updated");
        assertEquals(3, backend.state().getAsJsonArray("shifts").size());
        JsonObject s = shift(0);
        assertEquals("sh1", s.get("_id").getAsString());
        assertEquals("General B", s.get("name").getAsString());
        assertEquals(10, s.get("duration_hrs").getAsInt());
        assertEquals(5, s.get("p_grace_mins").getAsInt());
        assertFalse(s.get("overt_allow").getAsBoolean());
        assertEquals("[1,1,1,1,1,1,0]", s.get("days").toString());
    }

    @Test
    public void formChecksStopABadShift() {
        signIn();
        Activity a = Robolectric.buildActivity(CreateShiftActivity.class).setup().get();
        // Pressing create on an empty form marks the name and shift-hours layouts Invalid without
        // sending anything.
        click(a, R.id.btnCreate);
        assertEquals("Invalid", layoutError(a, R.id.usernameWrapper));
        assertEquals("Invalid", layoutError(a, R.id.usernameshifthr));

        // Day starts at 9:30 and lasts 9 hours, ending at 18:30; lunch at 8:00 is before the start
        // and is refused.
        fill(a, "Day", 9, 9, 8);
        ((CheckBox) a.findViewById(R.id.mon)).setChecked(true);
        click(a, R.id.btnCreate);
        assertEquals("Lunch time does not lie between shift duration", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // Lunch at 18:00, before the 18:30 end, is refused as well.
        pick(a, R.id.etLunchStartHrs, 18);
        click(a, R.id.btnCreate);
        assertEquals("Lunch time does not lie between shift duration", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // With lunch at 13:00 the lunch check passes, so clearing the only ticked day makes the
        // days check the one that fails, and the backend still holds three shifts.
        pick(a, R.id.etLunchStartHrs, 13);
        ((CheckBox) a.findViewById(R.id.mon)).setChecked(false);
        click(a, R.id.btnCreate);
        assertEquals("No days selected", ShadowToast.getTextOfLatestToast());
        assertEquals(3, backend.state().getAsJsonArray("shifts").size());

        // Item 7 of the overtime list opens a prompt for a number of minutes, and confirming it
        // leaves 90 in the field.
        choose(a, R.id.etovermint, 7);
        answer("Enter overtime duration in minutes", DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("90", text(a, R.id.etovermint));
    }

    @Test
    public void aFailedCreateCanBeSentAgain() {
        signIn();
        Activity a = Robolectric.buildActivity(CreateShiftActivity.class).setup().get();
        fill(a, "Evening", 14, 8, 18);
        ((CheckBox) a.findViewById(R.id.mon)).setChecked(true);
        // An expired token makes the backend answer Unauthorized; afterwards the button has to be
        // clickable again so the same form can be resent, and the same holds for the network
        // failure after the backend stops.
        account().addProperty("token", "expired");
        click(a, R.id.btnCreate);
        waitForToast("Unauthorized");
        assertTrue(a.findViewById(R.id.btnCreate).isClickable());
        backend.stop();
        click(a, R.id.btnCreate);
        waitForToast("Network Error");
        assertTrue(a.findViewById(R.id.btnCreate).isClickable());
    }
}
