package com.dralezo.timeaccess;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe callback for ItemTouchHelper: rows cannot be moved; a swipe is reported to the listener
 * with the row's adapter position, which decides what to do with it.
 */
public class DeletionSwipeHelper extends ItemTouchHelper.SimpleCallback {

    public interface OnSwipeListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int position);
    }

    private final OnSwipeListener listener;

    public DeletionSwipeHelper(int dragDirs, int swipeDirs, Context context, OnSwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onSwiped(viewHolder, viewHolder.getAdapterPosition());
    }
}
