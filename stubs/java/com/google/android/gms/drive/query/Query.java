package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Drive's Query (Google Play services), written for this project: filters
 * (all must match) and a sort order, applied by the local Drive stand-in through select().
 */
public class Query {

    public static class Builder {

        private final List<Filter> filters = new ArrayList<Filter>();
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<Filter>(filters), sortOrder);
        }
    }

    private final List<Filter> filters;
    private final SortOrder sortOrder;

    private Query(List<Filter> filters, SortOrder sortOrder) {
        this.filters = filters;
        this.sortOrder = sortOrder;
    }

    /** The files of the list that match every filter, in the sort order. */
    public List<Metadata> select(List<Metadata> files) {
        List<Metadata> selected = new ArrayList<Metadata>();
        for (Metadata file : files) {
            boolean matches = true;
            for (Filter filter : filters) {
                matches &= filter.matches(file);
            }
            if (matches) {
                selected.add(file);
            }
        }
        if (sortOrder != null) {
            Collections.sort(selected, sortOrder.comparator());
        }
        return selected;
    }
}
