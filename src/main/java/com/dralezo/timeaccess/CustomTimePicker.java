package com.dralezo.timeaccess;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Space;
import android.widget.TimePicker;

/**
 * A 24-hour TimePicker for android:timePickerMode="spinner" whose first child is one flat row:
 * hours, ":", minutes, a gap and the AM/PM spinner (index 4), which SchedulerActivity hides.
 */
public class CustomTimePicker extends TimePicker {

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The spinner layout nests hours, ":" and minutes in a group beside the AM/PM spinner
        // (which some locales put first). Lay them out again in one row, in a fixed order.
        LinearLayout row = (LinearLayout) getChildAt(0);
        ViewGroup group = null;
        View amPm = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof NumberPicker) amPm = child;
            else group = (ViewGroup) child;
        }
        row.removeAllViews();
        while (group.getChildCount() > 0) {
            View child = group.getChildAt(0);
            group.removeViewAt(0);
            row.addView(child);
        }
        row.addView(new Space(context));
        row.addView(amPm);
        row.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setIs24HourView(true);
    }
}
