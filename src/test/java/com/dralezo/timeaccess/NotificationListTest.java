/*
 * Fills the activity log with four pushes over two days and checks how NotificationList shows
 * them. Each day gets a date header, the newest day and the newest entry come first, and times are
 * in 12-hour form. Search by date runs through the toolbar's search item, either through the date
 * picker it opens or by typing into the search field, and clearing the search brings every row
 * back.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;

import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The activity log, grouped by date, newest first, searched by date. */
public class NotificationListTest extends AppTestBase {

    /**
     * Dates are day/month/year, the same text the search field receives.
     */
    private static final String DAY6 = "06/03/2021", DAY7 = "07/03/2021";

    private NotificationList openFromHome() {
        signIn();
        push("Check In " + DAY6 + " 09:00", "Ravi", null);
        push("Check Out " + DAY6 + " 18:00", "Ravi", null);
        push("Check In " + DAY7 + " 09:05", "Asha", null);
        push("Manual Punch " + DAY7 + " 10:15", "Asha", null);
        return fromHome(R.id.btnNotifications, NotificationList.class).visible().get();
    }

    /** The rows as shown: a section's date, or "title|body|time". */
    private static List<String> rows(NotificationList a) {
        RecyclerView rv = a.findViewById(R.id.notificationsRecycler);
        // The list is laid out at a fixed size, so each adapter position has a view to read.
        layOut(rv, 1080);
        List<String> rows = new ArrayList<>();
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            View v = row(rv, p);
            // Header rows are told apart by having a section view; entry rows are flattened to
            // title|body|time.
            rows.add(v.findViewById(R.id.section) != null ? text(v, R.id.section)
                    : text(v, R.id.tvTitle) + "|" + text(v, R.id.tvbody) + "|" + text(v, R.id.tvDate));
        }
        return rows;
    }

    private static MenuItem search(NotificationList a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    @Test
    public void logIsGroupedByDateNewestFirstAndSearchedByDate() {
        NotificationList a = openFromHome();
        // The date and time are cut from the pushed title and shown as a header plus a 12-hour
        // time: "Check Out 06/03/2021 18:00" becomes the DAY6 header and "Check Out|Ravi|06:00
        // PM".
        List<String> all = List.of(DAY7, "Manual Punch|Asha|10:15 AM", "Check In|Asha|09:05 AM",
                DAY6, "Check Out|Ravi|06:00 PM", "Check In|Ravi|09:00 AM");
        assertEquals(all, rows(a));

        search(a).expandActionView();
        // Expanding the search opens a date picker; the month is zero-based, so 2 is March and the
        // query becomes 06/03/2021.
        pickDate(2021, 2, 6);
        SearchView sv = (SearchView) search(a).getActionView();
        assertEquals(DAY6, sv.getQuery().toString());
        assertEquals(all.subList(3, 6), rows(a));

        ((EditText) sv.findViewById(R.id.search_src_text)).setText(DAY7);
        // Typing a date into the search field filters the same way, without the picker.
        assertEquals(all.subList(0, 3), rows(a));
    }

    @Test
    public void aDayWithoutEntriesShowsNothingAndClosingShowsAllThenPicksAgain() {
        NotificationList a = openFromHome();
        search(a).expandActionView();
        SearchView sv = (SearchView) search(a).getActionView();
        // The picker opened on expanding is dismissed so a date can be typed instead; a day with
        // no entries leaves no rows, not even a header.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) sv.findViewById(R.id.search_src_text)).setText("08/03/2021");
        assertEquals(List.of(), rows(a));

        // The close button clears the filter, restoring all 6 rows, and picking a date afterwards
        // still filters.
        sv.findViewById(R.id.search_close_btn).performClick();
        assertEquals(6, rows(a).size());
        pickDate(2021, 2, 7);
        assertEquals(List.of(DAY7, "Manual Punch|Asha|10:15 AM", "Check In|Asha|09:05 AM"), rows(a));
    }
}
