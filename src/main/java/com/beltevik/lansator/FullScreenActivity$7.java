/*
 * Maps a gallery entry to a thumbnail item. The entry's directory name, with underscores removed
 * and parsed as a long, becomes the item's identifier; e.g. a directory named 12_34 gives the
 * identifier 1234.
 */
package com.beltevik.lansator;

import com.beltevik.lansator.item.LocalLansatorThumbItem;
import com.mikepenz.fastadapter.utils.Function;
import com.mikepenz.fastadapter.utils.IdDistributor;

class FullScreenActivity$7 implements Function<GalleryDataEntry, LocalLansatorThumbItem> {
    final FullScreenActivity activity;

    public LocalLansatorThumbItem apply(GalleryDataEntry entry) {
        LocalLansatorThumbItem item = new LocalLansatorThumbItem(entry);
        try {
            item.withIdentifier(Long.parseLong(entry.directory.replace("_", "")));
        } catch (NumberFormatException e) {
            DLog.e(FullScreenActivity.TAG, "could not get id from lansator: " + entry.directory + "\n" + e.toString());
            IdDistributor.a(item);
        }
        return item;
    }

    FullScreenActivity$7(FullScreenActivity activity) {
        this.activity = activity;
    }
}
