/*
 * Sorts query results on the device with a comparator; this stub's builder offers only descending
 * order, unlike Play services, whose SortOrder.Builder also has addSortAscending.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Google Drive's SortOrder (Google Play services), written for this project: the
 * fields a query's results are sorted by, the first one first.
 */
public class SortOrder {

    public static class Builder {

        private final List<SortableField> descending = new ArrayList<SortableField>();

        public Builder addSortDescending(SortableField field) {
            descending.add(field);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(new ArrayList<SortableField>(descending));
        }
    }

    private final List<SortableField> descending;

    private SortOrder(List<SortableField> descending) {
        this.descending = descending;
    }

    Comparator<Metadata> comparator() {
        return new Comparator<Metadata>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(Metadata a, Metadata b) {
                for (SortableField field : descending) {
                    int order = field.valueOf(b).compareTo(field.valueOf(a));
                    if (order != 0) {
                        return order;
                    }
                }
                return 0;
            }
        };
    }
}
