/*
 * Tests for ShiftsActivity, which lists the backend's shifts, deletes one after a swipe and a
 * confirmation dialog, and returns a tapped shift as its result when started with the "res" extra.
 * The refusal cases are a declined dialog, a shift the backend no longer has, an expired token and
 * a stopped server. In each of these the row stays and the backend's list is unchanged.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonNull;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class ShiftsTest extends AppTestBase {

    @Test
    public void listsDeletesAndPicks() throws Exception {
        signIn();
        Activity a = fromHome(R.id.btnShifts, ShiftsActivity.class).get();
        RecyclerView rv = a.findViewById(R.id.rvShifts);
        rows(rv, 3);
        assertEquals(Arrays.asList("General", "Night", "Morning"), texts(rv, R.id.tvShiftName));
        // These durations are whole hours. 09:00–18:00 gives 9, 22:00–06:00 across midnight gives
        // 8, and 06:00–14:30 also shows 8.
        assertEquals(Arrays.asList("9", "8", "8"), texts(rv, R.id.tvShiftduation));

        // Swiping row 1 targets the Night shift.
        swipe(rv, 1);
        answer("Do you really want to delete this shift?", DialogInterface.BUTTON_POSITIVE);
        waitForSnackbar(a, "Shift deleted");
        rows(rv, 2);
        assertEquals(Arrays.asList("General", "Morning"), texts(rv, R.id.tvShiftName));
        assertEquals(2, backend.state().getAsJsonArray("shifts").size());

        // A null entry is added to the backend's shifts, and the picker still shows two rows.
        backend.state().getAsJsonArray("shifts").add(JsonNull.INSTANCE);
        // With "res" set to true, tapping a row finishes the activity with the shift's name and
        // id.
        Activity picker = Robolectric.buildActivity(ShiftsActivity.class, new Intent().putExtra("res", true)).setup().get();
        RecyclerView prv = picker.findViewById(R.id.rvShifts);
        rows(prv, 2);
        row(prv, 1).performClick();
        Intent r = result(picker);
        assertEquals("Morning", r.getStringExtra("shift"));
        assertEquals("sh3", r.getStringExtra("id"));
    }

    @Test
    public void declinedOrRefusedDeleteKeepsTheShift() throws Exception {
        signIn();
        Activity a = Robolectric.buildActivity(ShiftsActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvShifts);
        rows(rv, 3);
        swipe(rv, 2);
        answer("Do you really want to delete this shift?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, backend.state().getAsJsonArray("shifts").size());

        // Only the backend loses sh1 (General) while the list still shows it. The delete is
        // therefore refused and the row stays.
        backend.state().getAsJsonArray("shifts").remove(0);
        swipe(rv, 0);
        answer("Do you really want to delete this shift?", DialogInterface.BUTTON_POSITIVE);
        waitForSnackbar(a, "No such shift: sh1");
        rows(rv, 3);
        assertEquals("General", texts(rv, R.id.tvShiftName).get(0));

        account().addProperty("token", "expired");
        failedDelete(a, rv, 1, "Do you really want to delete this shift?", "Unauthorized");
        backend.stop();
        failedDelete(a, rv, 1, "Do you really want to delete this shift?", "Could not reach the server");
    }
}
