package com.beltevik.lansator;

import com.beltevik.lansator.item.CollectionItem;
import com.mikepenz.fastadapter.utils.Function;

/**
 * Wraps a gallery item in a collection list item
 */
class ProfileFragment$1 implements Function<GalleryItem, CollectionItem> {
    final /* synthetic */ ProfileFragment this$0;

    /**
     * Wraps each gallery in a new CollectionItem, one wrapper per input.
     */
    ProfileFragment$1(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public CollectionItem apply(GalleryItem input) {
        return new CollectionItem(input);
    }
}
