/*
 * Tests of the department list, both as DepartmentsActivity and as the fragment HomeActivity shows
 * after btnDepartments. Names are added through the bottom sheet and removed by swiping a row and
 * confirming the prompt. The rows are compared with the test backend's departments array and with
 * the copy kept in the tinydb shared preferences. Failure cases use an expired token, a stopped
 * backend or a department already gone, and check that the row stays; opened with the res extra, a
 * tapped row comes back as the dep result.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;


public class DepartmentsTest extends AppTestBase {

    /** Adds name through the sheet and stops the backend once it has answered, before the reload. */
    void addThenStop(String name) throws Exception {
        addInSheet(name);
        // Waiting for the answer before stopping matters: stopping earlier would make the add
        // itself fail instead of only the reload after it.
        answered();
        backend.stop();
        waitForToast("Department added successfully");
    }

    @Test
    public void fragmentListsAddsAndDeletes() throws Exception {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.btnDepartments);
        // The fragment arrives through a transaction; running the pending ones makes rvDep
        // findable straight away.
        home.getSupportFragmentManager().executePendingTransactions();
        RecyclerView rv = home.findViewById(R.id.rvDep);
        rows(rv, 3);
        assertEquals(Arrays.asList("Accounts", "Production", "Sales"), texts(rv, R.id.tvDepName));

        click(home, R.id.add_fab);
        // The trailing space is dropped before sending: the backend stores "quality" as typed,
        // while the row shows it capitalised as "Quality".
        addInSheet("quality ");
        waitForToast("Department added successfully");
        rows(rv, 4);
        assertEquals("Quality", texts(rv, R.id.tvDepName).get(3));
        assertEquals("quality", backend.state().getAsJsonArray("departments").get(3).getAsString());

        // Row 2 is Sales; after the positive answer it is gone from the rows, from the backend and
        // from the tinydb copy.
        swipe(rv, 2);
        answer("Do you really want to delete this department?", DialogInterface.BUTTON_POSITIVE);
        waitForSnackbar(home, "Department deleted");
        rows(rv, 3);
        assertEquals(Arrays.asList("Accounts", "Production", "Quality"), texts(rv, R.id.tvDepName));
        assertEquals("[\"Accounts\",\"Production\",\"quality\"]", backend.state().getAsJsonArray("departments").toString());
        assertEquals("[\"Accounts\",\"Production\",\"quality\"]", app.getSharedPreferences("tinydb", 0).getString("departments", null));

        backend.stop();
        // With the backend stopped, deleting row 0 must fail with the network message and keep the
        // row.
        failedDelete(home, rv, 0, "Do you really want to delete this department?", "Could not reach the server");
    }

    @Test
    public void blankNamesAreRefused() {
        signIn();
        DepartmentsActivity a = Robolectric.buildActivity(DepartmentsActivity.class).setup().get();
        rows(a.findViewById(R.id.rvDep), 3);
        click(a, R.id.add_fab);
        // An empty name is refused on the device with a toast, and the backend keeps its three
        // departments.
        addInSheet("");
        assertEquals("Department name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(3, backend.state().getAsJsonArray("departments").size());
    }

    @Test
    public void aFailedReloadShowsWhatTheListHolds() throws Exception {
        signIn();
        DepartmentsActivity a = Robolectric.buildActivity(DepartmentsActivity.class).setup().get();
        RecyclerView rv = rows(a, R.id.rvDep, 3);
        click(a, R.id.add_fab);
        addThenStop("quality");
        // After the reload fails, the number of laid-out rows must still match the adapter's
        // count.
        waitFor(() -> rv.getChildCount() == rv.getAdapter().getItemCount());
    }

    @Test
    public void aFailedReloadShowsWhatTheFragmentListHolds() throws Exception {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.btnDepartments);
        home.getSupportFragmentManager().executePendingTransactions();
        RecyclerView rv = rows(home, R.id.rvDep, 3);
        click(home, R.id.add_fab);
        addThenStop("quality");
        waitFor(() -> rv.getChildCount() == rv.getAdapter().getItemCount());
    }

    @Test
    public void refusedOrDeclinedDeleteKeepsTheRowAndAPickReturnsDep() throws Exception {
        signIn();
        // The res extra opens the list for picking, so a tapped row is returned as the activity
        // result.
        Activity a = Robolectric.buildActivity(DepartmentsActivity.class, new Intent().putExtra("res", true)).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvDep);
        rows(rv, 3);
        swipe(rv, 0);
        // Declining the prompt sends nothing, and the backend keeps all three departments.
        answer("Do you really want to delete this department?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, backend.state().getAsJsonArray("departments").size());

        // Sales is removed from the backend only, so deleting row 2 meets "No such department:
        // Sales" and the row stays listed.
        backend.state().getAsJsonArray("departments").remove(2);
        swipe(rv, 2);
        answer("Do you really want to delete this department?", DialogInterface.BUTTON_POSITIVE);
        waitForSnackbar(a, "No such department: Sales");
        rows(rv, 3);

        account().addProperty("token", "expired");
        failedDelete(a, rv, 1, "Do you really want to delete this department?", "Unauthorized");
        backend.stop();
        failedDelete(a, rv, 1, "Do you really want to delete this department?", "Could not reach the server");

        // Row 1 is Production, which must come back under the dep extra.
        row(rv, 1).performClick();
        assertEquals("Production", result(a).getStringExtra("dep"));
    }
}
