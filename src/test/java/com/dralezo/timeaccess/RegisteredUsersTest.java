/*
 * Robolectric tests of the registered-users screen against the base class's fake backend, covering
 * the user list, the warning about missing assignments, search, swipe-to-delete and pick mode.
 * Each test signs in, then opens the screen either directly or from the home card. It waits for
 * the expected row count, then compares each row's field texts in list order. Deletions are
 * checked by reading the backend's JSON state, and failures are caused by editing the account
 * token or stopping the backend.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonNull;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class RegisteredUsersTest extends AppTestBase {

    /**
     * The tail of each warning block; the Department and Location blocks are built from it by
     * swapping the single word, so all three must stay identical apart from that word.
     */
    static final String SHIFT = "do not have valid 'Shift' assigned, reports may be inaccurate, Please fix this by re-assigning the 'Shift' to the above said user(s) \n\n";

    @Test
    public void listsUsersAndWarnsAboutMissingAssignments() {
        signIn();
        Activity a = fromHome(R.id.btnRegisteredUsers, RegisteredUsersActivity.class).get();
        RecyclerView rv = a.findViewById(R.id.rvRegs);
        rows(rv, 5);
        assertEquals(Arrays.asList("Asha Verma", "Ravi Kumar", "Meena Iyer", "John Dsouza", "Sara Khan"), texts(rv, R.id.etFN));
        assertEquals(Arrays.asList("EMP-1", "EMP-2", "EMP-3", "EMP-4", "EMP-5"), texts(rv, R.id.etuserid));
        // John Dsouza has no department, and his row still shows, with an empty field rather than
        // being dropped.
        assertEquals(Arrays.asList("Accounts", "Production", "Marketing", "", "Sales"), texts(rv, R.id.etnm));

        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        waitFor(warning::isShowing);
        // The same two users appear under every block, one bullet line each, in list order; the
        // message is the Shift, Department and Location blocks joined in that order.
        String users = "\u25CF Meena Iyer\n\u25CF John Dsouza\n";
        assertEquals(users + SHIFT + users + SHIFT.replace("Shift", "Department") + users + SHIFT.replace("Shift", "Location"),
                message(warning));
    }

    @Test
    public void searchesByNameAndByIdNumber() {
        signIn();
        Activity a = Robolectric.buildActivity(RegisteredUsersActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvRegs);
        rows(rv, 5);
        // "RA" matches "Ravi Kumar" and "Sara Khan" but none of the others, so name matching
        // ignores case.
        search(a, "RA");
        rows(rv, 2);
        assertEquals(Arrays.asList("Ravi Kumar", "Sara Khan"), texts(rv, R.id.etFN));
        // No name holds a digit, so the single "John Dsouza" hit shows that the query also matches
        // the ID "EMP-4".
        search(a, "4");
        rows(rv, 1);
        assertEquals("John Dsouza", texts(rv, R.id.etFN).get(0));
        search(a, "");
        rows(rv, 5);
    }

    @Test
    public void swipeDeletesEvenWhileSearching() throws Exception {
        signIn();
        Activity a = Robolectric.buildActivity(RegisteredUsersActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvRegs);
        rows(rv, 5);
        swipe(rv, 0);
        // Declining the confirmation leaves all five users in the backend.
        answer("Do you really want to delete this user?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, backend.state().getAsJsonArray("registered_users").size());

        // While filtered, position 0 is Ravi (EMP-2), not Asha; the later checks that EMP-2 is
        // gone and Asha remains prove the swipe deletes the filtered row's user.
        search(a, "ravi");
        rows(rv, 1);
        swipe(rv, 0);
        answer("Do you really want to delete this user?", DialogInterface.BUTTON_POSITIVE);
        waitForSnackbar(a, "User deleted");
        assertFalse(backend.state().getAsJsonArray("registered_users").toString().contains("EMP-2"));
        search(a, "");
        rows(rv, 4);
        assertEquals(Arrays.asList("Asha Verma", "Meena Iyer", "John Dsouza", "Sara Khan"), texts(rv, R.id.etFN));

        backend.stop();
        failedDelete(a, rv, 0, "Do you really want to delete this user?", "Could not reach the server");
    }

    @Test
    public void aFailedLoadEndsTheShimmerWithAMessage() {
        signIn();
        // An "expired" token makes the backend refuse the load; after that refusal and after the
        // network failure, the shimmer must be hidden.
        account().addProperty("token", "expired");
        Activity refused = Robolectric.buildActivity(RegisteredUsersActivity.class).setup().get();
        waitForToast("Unauthorized");
        assertEquals(View.INVISIBLE, refused.findViewById(R.id.shimmerLayout).getVisibility());
        backend.stop();
        Activity offline = Robolectric.buildActivity(RegisteredUsersActivity.class).setup().get();
        waitForToast("Could not reach the server");
        assertEquals(View.INVISIBLE, offline.findViewById(R.id.shimmerLayout).getVisibility());
    }

    @Test
    public void aPickReturnsTheUser() {
        signIn();
        // A null entry in the shifts list must not stop pick mode from returning a user.
        backend.state().getAsJsonArray("shifts").add(JsonNull.INSTANCE);
        // The "res" extra opens the screen as a picker; clicking row 1 returns that user's ID
        // under "ruser".
        Activity picker = Robolectric.buildActivity(RegisteredUsersActivity.class, new Intent().putExtra("res", true)).setup().get();
        RecyclerView prv = picker.findViewById(R.id.rvRegs);
        rows(prv, 5);
        row(prv, 1).performClick();
        assertEquals("EMP-2", result(picker).getStringExtra("ruser"));
    }
}
