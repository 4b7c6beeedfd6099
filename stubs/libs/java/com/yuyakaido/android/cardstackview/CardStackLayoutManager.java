// Stand-in for the CardStackView library (not served by the registry here): a LayoutManager that lays
// out the card at topPosition filling the view, with up to visibleCount-1 cards scaled behind it.
// CardStackView feeds it horizontal drags; a swipe advances topPosition and reports to the listener.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CardStackLayoutManager extends RecyclerView.LayoutManager {

    private final CardStackListener listener;
    private int topPosition = 0;
    private int appearedPosition = -1;
    private int visibleCount = 3;
    private float scaleInterval = 0.95f;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20f;
    private List<Direction> directions = Direction.HORIZONTAL;
    private boolean canScrollHorizontal = true;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.listener = listener;
    }

    /** Only StackFrom.None (the cards behind are only scaled down); the value is accepted and ignored. */
    public void setStackFrom(StackFrom stackFrom) { }

    public void setVisibleCount(int visibleCount) { this.visibleCount = Math.max(1, visibleCount); }

    /** The cards behind are not shifted with StackFrom.None; the value is accepted and ignored. */
    public void setTranslationInterval(float translationInterval) { }

    public void setScaleInterval(float scaleInterval) { this.scaleInterval = scaleInterval; }

    public void setSwipeThreshold(float swipeThreshold) { this.swipeThreshold = swipeThreshold; }

    public void setMaxDegree(float maxDegree) { this.maxDegree = maxDegree; }

    public void setDirections(List<Direction> directions) { this.directions = directions; }

    public void setCanScrollHorizontal(boolean canScrollHorizontal) { this.canScrollHorizontal = canScrollHorizontal; }

    /** Vertical swipes are not supported by this stand-in; the flag is accepted and ignored. */
    public void setCanScrollVertical(boolean canScrollVertical) { }

    public int getTopPosition() { return topPosition; }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        int last = Math.min(count, topPosition + visibleCount) - 1;
        for (int i = last; i >= topPosition; i--) {   // back to front, so the top card is drawn last
            View v = recycler.getViewForPosition(i);
            addView(v);
            v.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, w), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, h), View.MeasureSpec.EXACTLY));
            layoutDecorated(v, getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
            int depth = i - topPosition;
            float scale = (float) Math.pow(scaleInterval, depth);
            v.setScaleX(scale);
            v.setScaleY(scale);
            v.setTranslationX(0);
            v.setRotation(0);
        }
        View top = findViewByPosition(topPosition);
        if (top != null && appearedPosition != topPosition) {
            appearedPosition = topPosition;
            listener.onCardAppeared(top, topPosition);
        }
    }

    private View topView() {
        return findViewByPosition(topPosition);
    }

    /** Called by CardStackView while the top card is dragged by dx pixels. */
    void drag(float dx) {
        View top = topView();
        if (top == null || !canScrollHorizontal) return;
        top.setTranslationX(dx);
        top.setRotation(getWidth() == 0 ? 0 : maxDegree * Math.max(-1f, Math.min(1f, dx / getWidth())));
        listener.onCardDragging(dx < 0 ? Direction.Left : Direction.Right,
                Math.min(1f, Math.abs(dx) / Math.max(1f, swipeThreshold * getWidth())));
    }

    /** Called by CardStackView when the drag ends: swipes the top card past the threshold, else puts it back. */
    void release(float dx, float minDistance) {
        View top = topView();
        if (top == null || !canScrollHorizontal) return;
        Direction d = dx < 0 ? Direction.Left : Direction.Right;
        if (Math.abs(dx) >= Math.max(minDistance, swipeThreshold * getWidth()) && directions.contains(d)) {
            top.setTranslationX(0);
            top.setRotation(0);
            listener.onCardDisappeared(top, topPosition);
            topPosition++;
            requestLayout();
            listener.onCardSwiped(d);
        } else {
            top.setTranslationX(0);
            top.setRotation(0);
            listener.onCardCanceled();
        }
    }

    boolean hasTopCard() {
        return topPosition < getItemCount();
    }
}
