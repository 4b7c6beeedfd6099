/*
 * Tests the department, location and cost-per-hour screens opened from the EZAssign menu. Each
 * screen loads the same five users and warns about those lacking its value. The value is supplied
 * either as a picker activity's result ("dep" or "loc" extra) or through a dialog for cost per
 * hour, and unselected users are checked to keep their old values. Further cases cover a refused
 * department, a cancelled location pick, a non-numeric cost, an unreachable server, a failed user
 * list and a refused token.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Department, location and cost per hour: the same user list, each assigning its own value. */
public class AssignUsersTest extends AppTestBase {

    private <T extends Activity> T openScreen(int card, Class<T> screen) {
        return openFrom(EZAssign.class, card, screen);
    }

    /**
     * On the cost screen the shared choose button opens a dialog instead of a picker. The value is
     * typed and Set is clicked, and the true result of performClick confirms Set has a click
     * listener.
     */
    private static Dialog cphDialog(AssignCphActivity a, String value) {
        click(a, R.id.btnChooseShift);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.cphvalue)).setText(value);
        assertTrue(d.findViewById(R.id.btnSet).performClick());
        return d;
    }

    /** The toast shown once the screen's progress dialog is gone and its calls have landed. */
    private static String failure(ProgressDialog pd) {
        // Settling after the dialog closes lets late responses post their toasts, so the toast
        // returned belongs to the failed load.
        waitFor(() -> !pd.isShowing());
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Select-all and search on a screen whose user list never came: nothing to assign. */
    private static void noList(Activity a) {
        ((CheckBox) a.findViewById(R.id.checkBox)).setChecked(true);
        search(a, "meena");
        // Every one of these screens uses the btnChooseShift id for its choose button.
        assertFalse(a.findViewById(R.id.btnChooseShift).isEnabled());
    }

    @Test
    public void assignsADepartment() {
        AssignDepActivity a = openScreen(R.id.btnAssignDep, AssignDepActivity.class);
        RecyclerView rv = rows(a, R.id.rvRegs, 5);
        warns("\u25CF Meena Iyer\n\u25CF John Dsouza\ndo not have valid 'Department'");
        // The lowercase query still matches "Meena Iyer", leaving one row.
        search(a, "meena");
        rows(a, R.id.rvRegs, 1);
        row(rv, "Meena Iyer").performClick();
        click(a, R.id.btnChooseShift);
        pick(a, DepartmentsActivity.class, new Intent().putExtra("dep", "Sales"));

        waitFor(a::isFinishing);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        started(a, HomeActivity.class);
        assertEquals("Sales", user("EMP-3").get("dep_name").getAsString());
        // The unselected EMP-2 keeps its department, Production.
        assertEquals("Production", user("EMP-2").get("dep_name").getAsString());
    }

    @Test
    public void assignsALocation() {
        AssignLocActivity a = openScreen(R.id.btnAssignLoc, AssignLocActivity.class);
        RecyclerView rv = rows(a, R.id.rvRegs, 5);
        warns("\u25CF Meena Iyer\n\u25CF John Dsouza\ndo not have valid 'Location'");
        row(rv, "Meena Iyer").performClick();
        row(rv, "John Dsouza").performClick();
        click(a, R.id.btnChooseShift);
        pick(a, LocationsActivity.class, new Intent().putExtra("loc", "Warehouse"));

        waitFor(a::isFinishing);
        started(a, HomeActivity.class);
        assertEquals("Warehouse", user("EMP-3").get("loc_name").getAsString());
        assertEquals("Warehouse", user("EMP-4").get("loc_name").getAsString());
        // The unselected EMP-1 keeps its location, Head Office.
        assertEquals("Head Office", user("EMP-1").get("loc_name").getAsString());
    }

    @Test
    public void assignsACostPerHour() {
        AssignCphActivity a = openScreen(R.id.btnAssignCph, AssignCphActivity.class);
        RecyclerView rv = rows(a, R.id.rvRegs, 5);
        warns("\u25CF John Dsouza\ndo not have 'Cost per hour'");
        row(rv, "John Dsouza").performClick();
        cphDialog(a, "175.5");
        // Set first confirms the typed value in a toast; the assignment then runs and ends with
        // "Done".
        assertEquals("Cost Per Hour set to 175.5", ShadowToast.getTextOfLatestToast());

        waitFor(a::isFinishing);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        started(a, HomeActivity.class);
        // A delta of 0 means 175.5 must come back exactly, and the unselected EMP-1 keeps 150.
        assertEquals(175.5, user("EMP-4").get("cph").getAsDouble(), 0);
        assertEquals(150.0, user("EMP-1").get("cph").getAsDouble(), 0);
    }

    @Test
    public void refusedValuesAndCancelledPicksChangeNothing() {
        AssignDepActivity dep = openScreen(R.id.btnAssignDep, AssignDepActivity.class);
        rows(dep, R.id.rvRegs, 5);
        ((CheckBox) dep.findViewById(R.id.checkBox)).setChecked(true);
        click(dep, R.id.btnChooseShift);
        pick(dep, DepartmentsActivity.class, new Intent().putExtra("dep", "Marketing"));
        settle();
        assertFalse(dep.isFinishing());
        // The screen stays open after the refusal, and the records checked below keep their
        // earlier values.
        assertEquals("Unknown department Marketing", ShadowToast.getTextOfLatestToast());
        assertEquals("Marketing", user("EMP-3").get("dep_name").getAsString());
        assertEquals("Accounts", user("EMP-1").get("dep_name").getAsString());

        // This screen is started directly, in the same signed-in session.
        AssignLocActivity loc = start(AssignLocActivity.class, new Intent());
        rows(loc, R.id.rvRegs, 5);
        ((CheckBox) loc.findViewById(R.id.checkBox)).setChecked(true);
        click(loc, R.id.btnChooseShift);
        // The cancelled location pick only shows a toast; after settling, the screen is still
        // open.
        shadowOf(loc).receiveResult(started(loc, LocationsActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("Back key pressed", ShadowToast.getTextOfLatestToast());
        settle();
        assertFalse(loc.isFinishing());

        AssignCphActivity cph = start(AssignCphActivity.class, new Intent());
        rows(cph, R.id.rvRegs, 5);
        ((CheckBox) cph.findViewById(R.id.checkBox)).setChecked(true);
        // The non-numeric value is refused: the screen stays open, and EMP-1 keeps 150.
        cphDialog(cph, "lots");
        settle();
        assertFalse(cph.isFinishing());
        assertEquals("cph must be a non-negative number", ShadowToast.getTextOfLatestToast());
        assertEquals(150.0, user("EMP-1").get("cph").getAsDouble(), 0);
        // Cancel closes the dialog without a call.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnCancel).performClick();
        assertFalse(d.isShowing());

        // With the backend stopped, a valid value in a fresh dialog fails to connect and reports
        // it.
        backend.stop();
        cphDialog(cph, "160");
        waitForToast("Could not reach the server");
    }

    @Test
    public void failedListsAreShownAndLeaveTheScreensUsable() {
        // The departments and locations load, but the backend fails on the user list.
        signIn();
        // Replacing the user list with an object makes the backend fail on that list only.
        backend.state().add("registered_users", new JsonObject());
        AssignDepActivity dep = start(AssignDepActivity.class, new Intent());
        assertTrue(failure(dep.pd).startsWith("Server error"));
        noList(dep);
        AssignLocActivity loc = start(AssignLocActivity.class, new Intent());
        assertTrue(failure(loc.pd).startsWith("Server error"));
        noList(loc);

        // A refused token: no list loads, and each screen says so.
        account().addProperty("token", "expired");
        // Resetting the toasts before each screen keeps an earlier "Unauthorized" from passing the
        // next check.
        ShadowToast.reset();
        assertEquals("Unauthorized", failure(start(AssignDepActivity.class, new Intent()).pd));
        ShadowToast.reset();
        assertEquals("Unauthorized", failure(start(AssignLocActivity.class, new Intent()).pd));
        ShadowToast.reset();
        AssignCphActivity cph = start(AssignCphActivity.class, new Intent());
        assertEquals("Unauthorized", failure(cph.pd));
        // The cost screen loads no users either, so there is nothing to select.
        noList(cph);
    }
}
