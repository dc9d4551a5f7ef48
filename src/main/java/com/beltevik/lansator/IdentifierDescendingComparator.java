package com.beltevik.lansator;

import com.beltevik.lansator.item.LocalLansatorThumbItem;

import java.util.Comparator;

/**
 * Comparator used to sort the List of LocalLansatorThumbItem by identifier, highest first.
 */
class IdentifierDescendingComparator implements Comparator<LocalLansatorThumbItem> {
    final FullScreenActivity activity;
    IdentifierDescendingComparator(FullScreenActivity activity) {
        this.activity = activity;
    }
    @Override
    public int compare(LocalLansatorThumbItem obj1, LocalLansatorThumbItem obj2) {
        // The arguments are swapped so larger identifiers sort first. Long.compare avoids the
        // overflow that subtracting longs could cause.
        return Long.compare(obj2.getIdentifier(), obj1.getIdentifier());
    }
}
