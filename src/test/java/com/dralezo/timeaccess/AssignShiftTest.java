/*
 * Tests the shift assignment screen. The five seeded users load, and those without a valid shift
 * are listed in an "Error" dialog. The pick returned from ShiftsActivity (name in "shift", id in
 * "id") is then applied to the selected users, and their backend records get the shift id and
 * name. Other tests cover select-all, a cancelled pick, a shift id the backend refuses, a failed
 * user list, and a token the backend refuses. The screen's progress dialog pd is used to tell when
 * loading is over.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AssignShiftTest extends AppTestBase {

    /**
     * Opens the EZAssign menu from Home, then starts the shift screen with the intent produced by
     * clicking its card.
     */
    private AssignShiftActivity openScreen() {
        EZAssign menu = openFrom(HomeActivity.class, R.id.btnEZAssign, EZAssign.class);
        return start(AssignShiftActivity.class, open(menu, R.id.btnAssignShift, AssignShiftActivity.class));
    }

    /** Delivers the pick as ShiftsActivity returns it. */
    private static void pick(AssignShiftActivity a, String name, String id) {
        pick(a, ShiftsActivity.class, new Intent().putExtra("shift", name).putExtra("id", id));
    }

    @Test
    public void assignsThePickedShiftToTheSelectedUsers() {
        AssignShiftActivity a = openScreen();
        RecyclerView rv = rows(a, R.id.rvRegs, 5);
        // Meena's shift is gone and John has none.
        Dialog warning = warns("\u25CF Meena Iyer\n\u25CF John Dsouza\ndo not have valid 'Shift'");
        assertEquals("Error", shadowOf(warning).getTitle().toString());
        // Choose Shift stays disabled until at least one user is selected.
        assertFalse(a.findViewById(R.id.btnChooseShift).isEnabled());

        row(rv, "Meena Iyer").performClick();
        // Searching "4" narrows the list to one row. The earlier selection of Meena must survive
        // the filter, because both EMP-3 and EMP-4 are updated below.
        search(a, "4");
        rows(a, R.id.rvRegs, 1);
        row(rv, "John Dsouza").performClick();
        click(a, R.id.btnChooseShift);
        // The returned pick starts the assignment by itself; no other button is clicked before the
        // screen finishes.
        pick(a, "Morning", "sh3");

        waitFor(a::isFinishing);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        started(a, HomeActivity.class);
        for (String id : new String[]{"EMP-3", "EMP-4"}) {
            assertEquals("sh3", user(id).get("shift").getAsString());
            assertEquals("Morning", user(id).get("shift_name").getAsString());
        }
        // EMP-2 was not selected, so it keeps its shift sh2.
        assertEquals("sh2", user("EMP-2").get("shift").getAsString());
    }

    @Test
    public void selectAllCancelAndRefusedShift() {
        AssignShiftActivity a = openScreen();
        RecyclerView rv = rows(a, R.id.rvRegs, 5);
        CheckBox all = a.findViewById(R.id.checkBox);
        all.setChecked(true);
        // Deselecting one row unchecks select-all but keeps the other four.
        row(rv, "Asha Verma").performClick();
        assertFalse(all.isChecked());
        assertTrue(a.findViewById(R.id.btnChooseShift).isEnabled());

        click(a, R.id.btnChooseShift);
        Intent asked = started(a, ShiftsActivity.class);
        // A cancelled result carries no data; the screen only shows a toast and sends nothing.
        shadowOf(a).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals("Back key pressed", ShadowToast.getTextOfLatestToast());

        // A shift the backend no longer has is refused: the screen stays and nobody changes.
        click(a, R.id.btnChooseShift);
        pick(a, "Old Evening", "sh9");
        // Settling lets the refused call's response arrive before checking that the screen stayed
        // open.
        settle();
        assertFalse(a.isFinishing());
        assertEquals("Unknown shift", ShadowToast.getTextOfLatestToast());
        assertEquals("sh2", user("EMP-2").get("shift").getAsString());

        // Checking select-all again selects all five users, Asha included, so sh1 reaches every
        // seeded user.
        all.setChecked(true);
        click(a, R.id.btnChooseShift);
        pick(a, "General", "sh1");
        waitFor(a::isFinishing);
        for (String id : new String[]{"EMP-1", "EMP-2", "EMP-3", "EMP-4", "EMP-5"}) {
            assertEquals("sh1", user(id).get("shift").getAsString());
        }
    }

    @Test
    public void failedListsAreShownAndLeaveTheScreenUsable() {
        // The shifts load, but the backend fails on the user list.
        signIn();
        backend.state().add("registered_users", new JsonObject());
        AssignShiftActivity a = start(AssignShiftActivity.class, new Intent());
        // Waiting for pd to close means loading has ended; settling then lets the error toast
        // arrive.
        waitFor(() -> !a.pd.isShowing());
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Server error"));
        ((CheckBox) a.findViewById(R.id.checkBox)).setChecked(true);
        search(a, "4");
        assertFalse(a.findViewById(R.id.btnChooseShift).isEnabled());

        // A refused token: the shifts do not load, and the screen says so.
        account().addProperty("token", "expired");
        AssignShiftActivity b = start(AssignShiftActivity.class, new Intent());
        waitFor(() -> !b.pd.isShowing());
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
    }
}
