// Stand-in for the SectionedRecyclerViewAdapter library (not served by the registry here): the layout
// ids a Section inflates for its header and items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionParameters {

    final Integer itemResourceId;
    final Integer headerResourceId;

    private SectionParameters(Builder b) {
        itemResourceId = b.itemResourceId;
        headerResourceId = b.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Integer itemResourceId;
        private Integer headerResourceId;

        public Builder itemResourceId(int id) {
            itemResourceId = id;
            return this;
        }

        public Builder headerResourceId(int id) {
            headerResourceId = id;
            return this;
        }

        public SectionParameters build() {
            if (itemResourceId == null) throw new IllegalStateException("itemResourceId is required");
            return new SectionParameters(this);
        }
    }
}
