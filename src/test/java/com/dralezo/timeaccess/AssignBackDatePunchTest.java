/*
 * Tests the back-dated punch screen opened from the EZAssign menu. Users are selected in the list,
 * a date and in and out times are picked, and Assign writes attendance records for just those
 * users to the test backend, then returns to HomeActivity. The second test covers three refusals:
 * a missing time, a selected user the backend no longer has, and a stale saved token. Each one
 * ends in a toast and leaves the screen usable.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AssignBackDatePunchTest extends AppTestBase {

    private AssignBackDatePunchActivity openScreen() {
        return openFrom(EZAssign.class, R.id.btnAssignBackDate, AssignBackDatePunchActivity.class);
    }

    /**
     * Clicks the given view to open its time dialog, sets the time on the latest dialog and
     * confirms it. Idling the main looper lets the confirm callback write the time into the view
     * before the caller reads it; for example, 9 and 5 show as "09:05".
     */
    private static void pickTime(AssignBackDatePunchActivity a, int id, int hour, int minute) {
        click(a, id);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsAttendanceForTheSelectedUsers() {
        AssignBackDatePunchActivity a = openScreen();
        RecyclerView rv = rows(a, R.id.rvRegs, 5);
        // No user is selected yet, so Assign starts disabled.
        assertFalse(a.findViewById(R.id.btnAssign).isEnabled());
        row(rv, "Ravi Kumar").performClick();
        row(rv, "Meena Iyer").performClick();
        click(a, R.id.tvDate);
        // The month passed here is zero-based, so 2 is March. The screen shows the date day first,
        // as "6/3/2025".
        pickDate(2025, 2, 6);
        pickTime(a, R.id.tvInTime, 9, 5);
        pickTime(a, R.id.tvOutTime, 18, 10);
        assertEquals("6/3/2025", text(a, R.id.tvDate));
        assertEquals("09:05", text(a, R.id.tvInTime));
        click(a, R.id.btnAssign);

        // Assigning finishes the screen asynchronously, so the toast and the next screen are
        // checked only once it is finishing.
        waitFor(a::isFinishing);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        started(a, HomeActivity.class);
        for (String id : new String[]{"EMP-2", "EMP-3"}) {
            assertEquals("09:05", attendance(id, "6/3/2025").get("in_time").getAsString());
            assertEquals("18:10", attendance(id, "6/3/2025").get("out_time").getAsString());
        }
        // Only the two clicked users get a record, and the unselected EMP-1 has none for that
        // date.
        assertEquals(null, attendance("EMP-1", "6/3/2025"));
    }

    @Test
    public void missingTimesAndRefusedUsersAreReported() {
        AssignBackDatePunchActivity a = openScreen();
        RecyclerView rv = rows(a, R.id.rvRegs, 5);
        CheckBox all = a.findViewById(R.id.checkBox);
        all.setChecked(true);
        // Select-all selects all five rows, and clicking one row deselects just that row.
        // Select-all is cleared, but four users stay selected, so Assign remains enabled.
        row(rv, "Asha Verma").performClick();
        assertFalse(all.isChecked());
        assertTrue(a.findViewById(R.id.btnAssign).isEnabled());
        click(a, R.id.tvDate);
        pickDate(2025, 2, 6);
        // A date alone is not enough; without both times, Assign shows only this toast.
        click(a, R.id.btnAssign);
        assertEquals("Please pick the date, in time and out time", ShadowToast.getTextOfLatestToast());

        pickTime(a, R.id.tvInTime, 9, 0);
        pickTime(a, R.id.tvOutTime, 17, 0);
        // A selected user was removed meanwhile: the backend refuses and the screen says why.
        backend.state().getAsJsonArray("registered_users").remove(user("EMP-4"));
        click(a, R.id.btnAssign);
        waitForToast("Unknown users: EMP-4");
        // After the refusal Assign is enabled again, and no record is written even for the users
        // the backend still knows.
        assertTrue(a.findViewById(R.id.btnAssign).isEnabled());
        assertEquals(null, attendance("EMP-2", "6/3/2025"));

        // The screen started next reads this stale token, and its first call is answered with
        // Unauthorized.
        prefs().edit().putString("token", "stale").commit();
        start(AssignBackDatePunchActivity.class, new Intent());
        waitForToast("Unauthorized");
    }
}
