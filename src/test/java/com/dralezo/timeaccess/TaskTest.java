/*
 * Tests task management. TaskApply assigns a task: the user id comes back from
 * RegisteredUsersActivity, the deadline from a date picker, and the form is posted to the backend.
 * The tests also cover the form's refusals. Taskstats shows pending and rejected tasks in tabs,
 * and binding a row that lacks the assigned-on date to one that has it must bring that line back.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TaskTest extends AppTestBase {

    @Test
    public void assignsATaskToAPickedUser() {
        Taskmanagement menu = openFrom(HomeActivity.class, R.id.btnTasks, Taskmanagement.class);
        TaskApply a = start(TaskApply.class, open(menu, R.id.taskassign, TaskApply.class));

        click(a, R.id.btnAssignUser);
        // RegisteredUsersActivity answers with the picked id in the "ruser" extra.
        pick(a, RegisteredUsersActivity.class, new Intent().putExtra("ruser", "EMP-5"));
        assertEquals("EMP-5", text(a, R.id.etuserid));

        click(a, R.id.date);
        // The month passed to pickDate is zero-based, so 3 is April. The button shows "20/4/2025",
        // without zero padding.
        pickDate(2025, 3, 20);
        assertEquals("20/4/2025", text(a, R.id.date));
        type(a, R.id.taskdetail, "Visit the new branch");
        click(a, R.id.buttonTask);

        waitFor(a::isFinishing);
        assertEquals("Task assigned", ShadowToast.getTextOfLatestToast());
        JsonArray tasks = backend.state().getAsJsonArray("tasks");
        // The seed holds three tasks, so the new one is at index 3.
        assertEquals(4, tasks.size());
        JsonObject t = tasks.get(3).getAsJsonObject();
        assertEquals("EMP-5", t.get("user_id").getAsString());
        // The name was not typed: it comes from the backend's record for EMP-5.
        assertEquals("Sara Khan", t.get("name").getAsString());
        assertEquals("20/4/2025", t.get("deadline").getAsString());
        assertEquals("Visit the new branch", t.get("details").getAsString());
        // assigned_on is today's date in dd/MM/yyyy with padding, unlike the deadline text.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), t.get("assigned_on").getAsString());
    }

    @Test
    public void incompleteFormsCancelledPicksAndUnknownUsersAssignNothing() {
        signIn();
        TaskApply a = start(TaskApply.class, new Intent());
        type(a, R.id.etuserid, "EMP-1");
        type(a, R.id.taskdetail, "Audit");
        // The deadline still reads "Task Deadline".
        click(a, R.id.buttonTask);
        assertEquals("Please fill in all the details", ShadowToast.getTextOfLatestToast());

        click(a, R.id.btnAssignUser);
        // A cancelled pick with no data only shows a toast, and the typed id stays.
        shadowOf(a).receiveResult(started(a, RegisteredUsersActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("Back key pressed", ShadowToast.getTextOfLatestToast());
        assertEquals("EMP-1", text(a, R.id.etuserid));

        // A user the backend does not know is refused and the form stays open.
        type(a, R.id.etuserid, "EMP-99");
        ((Button) a.findViewById(R.id.date)).setText("1/5/2025");
        click(a, R.id.buttonTask);
        // After settling, the form is still open and the backend still holds three tasks.
        settle();
        assertFalse(a.isFinishing());
        assertEquals(3, backend.state().getAsJsonArray("tasks").size());
    }

    /** Binds the row of a task without an assigned-on date to one with it, as scrolling recycles rows. */
    @SuppressWarnings("unchecked")
    private static void recycledRowShowsTheDate(RecyclerView rv, String without, String with) {
        // The row for the task without the date is rebound to the task's position that has it.
        // Both the header and the date must turn visible again, so the adapter has to show them as
        // well as hide them.
        View row = row(rv, without);
        // With no assigned-on date, that line and its header are hidden.
        assertEquals(View.GONE, row.findViewById(R.id.userDeptHeader).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.userDept).getVisibility());
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter()).bindViewHolder(rv.getChildViewHolder(row),
                rv.getChildAdapterPosition(row(rv, with)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.userDeptHeader).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.userDept).getVisibility());
    }

    @Test
    public void listsPendingAndRejectedTasks() {
        // Gson's JsonParser reads this lenient syntax, with unquoted keys and single quotes. The
        // task has status 0 and no assigned_on.
        backend.state().getAsJsonArray("tasks").add(JsonParser.parseString(
                "{_id:t4,user_id:EMP-1,name:'Asha Verma',deadline:'1/3/2025',details:'Stock count',status:0}"));
        Taskstats a = openFrom(Taskmanagement.class, R.id.taskstatus, Taskstats.class);
        // The pending tab's list also has the id rejected_rv.
        RecyclerView pending = rows(a, R.id.rejected_rv, 2);
        View asha = row(pending, "Asha Verma");
        assertEquals("1", text(asha, R.id.userCode));
        assertEquals("10/03/2025", text(asha, R.id.amount));
        assertEquals("Close February accounts", text(asha, R.id.remark));
        assertEquals("01/03/2025", text(asha, R.id.userDept));
        recycledRowShowsTheDate(pending, "Sara Khan", "Asha Verma");

        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        // The transaction is run at once, so the rejected tab's list is in place before its rows
        // are read.
        a.getSupportFragmentManager().executePendingTransactions();
        RecyclerView rejected = rows(a, R.id.rejected_rv, 2);
        View ravi = row(rejected, "Ravi Kumar");
        assertEquals("05/03/2025", text(ravi, R.id.amount));
        assertEquals("Inventory recount", text(ravi, R.id.remark));
        recycledRowShowsTheDate(rejected, "Asha Verma", "Ravi Kumar");
    }
}
