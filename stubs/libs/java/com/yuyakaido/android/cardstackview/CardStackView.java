// Stand-in for the CardStackView library (not served by the registry here): a RecyclerView that drags
// the top card of its CardStackLayoutManager horizontally and, on release past the threshold, swipes
// it at once (no animation).
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

public class CardStackView extends RecyclerView {

    private final int touchSlop;
    private float downX;
    private boolean tracking;

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private CardStackLayoutManager manager() {
        return getLayoutManager() instanceof CardStackLayoutManager ? (CardStackLayoutManager) getLayoutManager() : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (manager() == null) return false;
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            tracking = true;
            return false;
        }
        // take the gesture from the card's children once it is a horizontal drag
        return tracking && e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(e.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        CardStackLayoutManager m = manager();
        if (m == null || !m.hasTopCard()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX();
                tracking = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) m.drag(e.getX() - downX);
                return true;
            case MotionEvent.ACTION_UP:
                if (tracking) m.release(e.getX() - downX, touchSlop);
                tracking = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (tracking) m.release(0, touchSlop);
                tracking = false;
                return true;
            default:
                return true;
        }
    }
}
