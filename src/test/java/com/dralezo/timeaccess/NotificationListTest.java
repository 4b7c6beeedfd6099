package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 4: the activity log, grouped by date, newest first, searched by date. */
public class NotificationListTest extends AppTestBase {

    private static final String DAY6 = "06/03/2021", DAY7 = "07/03/2021";

    private NotificationList openFromHome() {
        signIn();
        PushMessagingTest.push("Check In " + DAY6 + " 09:00", "Ravi", null);
        PushMessagingTest.push("Check Out " + DAY6 + " 18:00", "Ravi", null);
        PushMessagingTest.push("Check In " + DAY7 + " 09:05", "Asha", null);
        PushMessagingTest.push("Manual Punch " + DAY7 + " 10:15", "Asha", null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.btnNotifications);
        Intent i = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(NotificationList.class, i).setup().visible().get();
    }

    /** The rows as shown: a section's date, or "title|body|time". */
    private static List<String> rows(NotificationList a) {
        RecyclerView rv = a.findViewById(R.id.notificationsRecycler);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            View v = rv.findViewHolderForAdapterPosition(p).itemView;
            TextView section = v.findViewById(R.id.section);
            rows.add(section != null ? section.getText().toString()
                    : text(v.findViewById(R.id.tvTitle)) + "|" + text(v.findViewById(R.id.tvbody)) + "|" + text(v.findViewById(R.id.tvDate)));
        }
        return rows;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static MenuItem search(NotificationList a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    private static void pickDate(int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logIsGroupedByDateNewestFirstAndSearchedByDate() {
        NotificationList a = openFromHome();
        List<String> all = List.of(DAY7, "Manual Punch|Asha|10:15 AM", "Check In|Asha|09:05 AM",
                DAY6, "Check Out|Ravi|06:00 PM", "Check In|Ravi|09:00 AM");
        assertEquals(all, rows(a));

        search(a).expandActionView();
        pickDate(2021, 2, 6);
        SearchView sv = (SearchView) search(a).getActionView();
        assertEquals(DAY6, sv.getQuery().toString());
        assertEquals(all.subList(3, 6), rows(a));

        ((EditText) sv.findViewById(R.id.search_src_text)).setText(DAY7);
        assertEquals(all.subList(0, 3), rows(a));
    }

    @Test
    public void aDayWithoutEntriesShowsNothingAndClosingShowsAllThenPicksAgain() {
        NotificationList a = openFromHome();
        search(a).expandActionView();
        SearchView sv = (SearchView) search(a).getActionView();
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) sv.findViewById(R.id.search_src_text)).setText("08/03/2021");
        assertEquals(List.of(), rows(a));

        sv.findViewById(R.id.search_close_btn).performClick();
        assertEquals(6, rows(a).size());
        pickDate(2021, 2, 7);
        assertEquals(List.of(DAY7, "Manual Punch|Asha|10:15 AM", "Check In|Asha|09:05 AM"), rows(a));
    }
}
