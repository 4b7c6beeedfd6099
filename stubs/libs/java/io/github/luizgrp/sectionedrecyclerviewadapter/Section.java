// Stand-in for the SectionedRecyclerViewAdapter library (not served by the registry here): one section
// (optional header row + item rows) of a SectionedRecyclerViewAdapter. Hidden sections show no rows.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {

    final Integer itemResourceId;
    final Integer headerResourceId;
    private boolean visible = true;

    public Section(SectionParameters parameters) {
        itemResourceId = parameters.itemResourceId;
        headerResourceId = parameters.headerResourceId;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    final boolean hasHeader() {
        return headerResourceId != null;
    }

    /** Rows this section takes in the adapter: header (if any) plus items, or none when hidden. */
    final int getSectionItemsTotal() {
        return visible ? (hasHeader() ? 1 : 0) + getContentItemsTotal() : 0;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("getHeaderViewHolder must be overridden when headerResourceId is set");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }
}
