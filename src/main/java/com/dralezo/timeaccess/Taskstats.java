/*
 * Fills in TwoPageActivity's title, two tab labels and a new fragment per tab for pending and
 * rejected tasks.
 */
package com.dralezo.timeaccess;

import androidx.fragment.app.Fragment;

/**
 * Task status: the pending and the rejected tasks.
 */
public class Taskstats extends TwoPageActivity {

    @Override
    protected String title() {
        return "Task Status";
    }

    @Override
    protected String[] tabTitles() {
        return new String[]{"Pending", "Rejected"};
    }

    @Override
    protected Fragment page(int i) {
        // Every index but 0 gives the rejected page.
        return i == 0 ? new PendingTaskFragment() : new RejectedTaskFragment();
    }
}
