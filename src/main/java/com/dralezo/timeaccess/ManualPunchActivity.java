package com.dralezo.timeaccess;

import androidx.fragment.app.Fragment;

/**
 * Manual punch requests: pending ones as a swipe stack, and the rejected ones.
 */
public class ManualPunchActivity extends TwoPageActivity {

    @Override
    protected String title() {
        return "Manual Punch Requests";
    }

    @Override
    protected String[] tabTitles() {
        return new String[]{"Pending", "Rejected"};
    }

    @Override
    protected Fragment page(int i) {
        return i == 0 ? new PendingManualPunchFragment() : new RejectedManualPunchFragment();
    }
}
