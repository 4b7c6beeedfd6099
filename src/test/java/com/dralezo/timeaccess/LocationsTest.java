/*
 * Checks the locations screen against the test backend: listing, adding through the sheet,
 * swipe-to-delete with confirmation, and handing back a pick when started with the res extra. The
 * second test covers refused input: blank names, duplicate names that differ only in case, and
 * deleting a name the backend no longer holds.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class LocationsTest extends AppTestBase {

    @Test
    public void listsAddsDeletesAndPicks() throws Exception {
        signIn();
        Activity a = fromHome(R.id.btnLocations, LocationsActivity.class).get();
        RecyclerView rv = a.findViewById(R.id.rvDep);
        rows(rv, 3);
        assertEquals(Arrays.asList("Head Office", "Warehouse", "Branch North"), texts(rv, R.id.tvDepName));

        click(a, R.id.add_fab);
        // The padded name shows that input is trimmed: the new row reads "Depot 2" and is appended
        // last.
        addInSheet(" Depot 2 ");
        waitForToast("Location added successfully");
        rows(rv, 4);
        assertEquals("Depot 2", texts(rv, R.id.tvDepName).get(3));

        // Swiping row 1 (Warehouse) and confirming removes it from both the list and the backend
        // array, which keep the remaining order.
        swipe(rv, 1);
        answer("Do you really want to delete this location?", DialogInterface.BUTTON_POSITIVE);
        waitForSnackbar(a, "Location deleted");
        rows(rv, 3);
        assertEquals(Arrays.asList("Head Office", "Branch North", "Depot 2"), texts(rv, R.id.tvDepName));
        assertEquals("[\"Head Office\",\"Branch North\",\"Depot 2\"]", backend.state().getAsJsonArray("locations").toString());

        // With res=true the screen acts as a picker: tapping row 2 finishes with that name in the
        // loc extra.
        Activity picker = Robolectric.buildActivity(LocationsActivity.class, new Intent().putExtra("res", true)).setup().get();
        RecyclerView prv = picker.findViewById(R.id.rvDep);
        rows(prv, 3);
        row(prv, 2).performClick();
        assertEquals("Depot 2", result(picker).getStringExtra("loc"));
    }

    @Test
    public void blankOrTakenNamesAndRefusedDeletesAreShown() throws Exception {
        signIn();
        Activity a = Robolectric.buildActivity(LocationsActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvDep);
        rows(rv, 3);
        click(a, R.id.add_fab);
        addInSheet("  ");
        waitForToast("Location name cannot be empty");
        // "warehouse" clashes with "Warehouse", so the duplicate check ignores case.
        addInSheet("warehouse");
        waitForToast("Location warehouse already exists");

        // Head Office is removed from the backend behind the screen, so the delete is refused: the
        // list keeps 3 rows while the backend keeps 2.
        backend.state().getAsJsonArray("locations").remove(0);
        swipe(rv, 0);
        answer("Do you really want to delete this location?", DialogInterface.BUTTON_POSITIVE);
        waitForSnackbar(a, "No such location: Head Office");
        rows(rv, 3);
        assertEquals(2, backend.state().getAsJsonArray("locations").size());
    }
}
