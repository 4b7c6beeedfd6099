// Stand-in for the SectionedRecyclerViewAdapter library (not served by the registry here): flattens the
// visible sections, in the order added, into header + item rows, inflating each section's layouts.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    // view type = index in this list * 2 (+1 for items), so each section inflates its own layouts
    private final List<Section> typeOwners = new ArrayList<>();

    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        sections.put(tag, section);
        typeOwners.add(section);
        return tag;
    }

    public Map<String, Section> getCopyOfSectionsMap() {
        return new LinkedHashMap<>(sections);
    }

    @Override
    public int getItemCount() {
        int n = 0;
        for (Section s : sections.values()) n += s.getSectionItemsTotal();
        return n;
    }

    @Override
    public int getItemViewType(int position) {
        for (Section s : sections.values()) {
            int rows = s.getSectionItemsTotal();
            if (position < rows) {
                // Only header and item rows exist here. The library's sections can also have a
                // footer row and loading, failed and empty states, each with its own view type and
                // rows. This stub gives a section no such rows.
                boolean header = s.hasHeader() && position == 0;
                return typeOwners.indexOf(s) * 2 + (header ? 0 : 1);
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException("Invalid position");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section s = typeOwners.get(viewType / 2);
        boolean header = viewType % 2 == 0;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(header ? s.headerResourceId : s.itemResourceId, parent, false);
        return header ? s.getHeaderViewHolder(view) : s.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (Section s : sections.values()) {
            int rows = s.getSectionItemsTotal();
            if (position < rows) {
                if (s.hasHeader()) {
                    if (position == 0) {
                        s.onBindHeaderViewHolder(holder);
                        return;
                    }
                    position--;
                }
                s.onBindItemViewHolder(holder, position);
                return;
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException("Invalid position");
    }
}
