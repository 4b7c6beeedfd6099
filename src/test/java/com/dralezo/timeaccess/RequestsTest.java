/*
 * Tests of the four request lists reached from RequestsActivity: leave, expense, credit and
 * back-date punch. Each approve or reject is checked twice: by the toast and row count on screen,
 * and by the record's "status" in the backend's JSON state. openScreen starts RequestsActivity and
 * taps a card; answer waits for the pending rows, finds the row by the user text it shows and
 * presses a button. The last test covers a request answered elsewhere, a stale token and an
 * unreachable backend.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Leave, expense, credit and back-date requests: one list screen, each with its own calls. */
public class RequestsTest extends AppTestBase {

    /**
     * Opens RequestsActivity and taps the given card, returning the screen it starts.
     */
    private <T extends Activity> T openScreen(int card, Class<T> screen) {
        return openFrom(RequestsActivity.class, card, screen);
    }

    /**
     * pending is the row count expected before the press; the assert fails if the button has no
     * click listener.
     */
    private static View answer(Activity a, int pending, String user, int button) {
        View row = row(rows(a, R.id.rvRequests, pending), user);
        assertTrue(row.findViewById(button).performClick());
        return row;
    }

    /**
     * Looks up the record by "_id" in the named backend list and reads its status.
     */
    private String status(String list, String id) {
        return record(list, "_id", id).get("status").getAsString();
    }

    @Test
    public void approvesALeaveRequest() {
        RequestsActivity requests = openFrom(HomeActivity.class, R.id.btnRequests, RequestsActivity.class);
        LeaveApp a = start(LeaveApp.class, open(requests, R.id.btnReqLeave, LeaveApp.class));
        // Only the pending ones are listed.
        View row = row(rows(a, R.id.rvRequests, 2), "Ravi Kumar (EMP-2)");
        // Dates are shown as d/M/yyyy with no zero padding, e.g. 10/3/2025.
        assertEquals("From: 10/3/2025\nTo: 12/3/2025\nReason: Family function",
                text(row, R.id.tvDetails));
        assertTrue(row.findViewById(R.id.btnApprove).performClick());

        waitForToast("Request approved");
        // After the approval only lr2 is left pending, so one row remains.
        rows(a, R.id.rvRequests, 1);
        assertEquals("approved", status("leave_requests", "lr1"));
        assertEquals("pending", status("leave_requests", "lr2"));
    }

    @Test
    public void rejectsAnExpense() {
        Expenses a = openScreen(R.id.btnReqExpense, Expenses.class);
        View row = answer(a, 1, "Asha Verma", R.id.btnReject);
        assertTrue(has(row, "Amount: 450\nDate: 3/3/2025\nDetails: Client visit taxi"));
        waitForToast("Request rejected");
        rows(a, R.id.rvRequests, 0);
        assertEquals("rejected", status("expenses", "ex1"));
    }

    @Test
    public void approvesACreditRequest() {
        CreditRequest a = openScreen(R.id.btnReqCredit, CreditRequest.class);
        View row = answer(a, 1, "Ravi Kumar", R.id.btnApprove);
        assertTrue(has(row, "Amount: 5000\nDate: 2/3/2025\nReason: Advance salary"));
        waitForToast("Request approved");
        assertEquals("approved", status("credit_requests", "cr1"));
    }

    @Test
    public void approvesABackDatePunch() {
        BackDatePunchActivity a = openScreen(R.id.btnReqBackDate, BackDatePunchActivity.class);
        View row = answer(a, 1, "Sara Khan", R.id.btnApprove);
        assertTrue(has(row, "Date: 3/3/2025\nIn: 06:00\nOut: 14:30"));
        waitForToast("Request approved");
        assertEquals("approved", status("backdate_corrections", "bd1"));
    }

    @Test
    public void answeredElsewhereUnauthorizedAndUnreachable() {
        LeaveApp a = openScreen(R.id.btnReqLeave, LeaveApp.class);
        rows(a, R.id.rvRequests, 2);
        // The backend marks lr2 approved while the screen still shows it as pending.
        record("leave_requests", "_id", "lr2").addProperty("status", "approved");
        answer(a, 2, "Sara Khan", R.id.btnReject);
        // The reject is refused with this toast, the backend status stays "approved" and the list
        // keeps both rows.
        waitForToast("This request was already answered");
        assertEquals("approved", status("leave_requests", "lr2"));
        rows(a, R.id.rvRequests, 2);

        // A stale token in the preferences makes the next screen's load refused, leaving its list
        // empty.
        prefs().edit().putString("token", "stale").commit();
        CreditRequest c = start(CreditRequest.class, new Intent());
        waitForToast("Unauthorized");
        rows(c, R.id.rvRequests, 0);

        // Cleared so that the wait below can't match an earlier toast.
        ShadowToast.reset();
        backend.stop();
        start(Expenses.class, new Intent());
        waitForToast("Could not reach the server");
    }
}
