/*
 * Gallery-change callback tied to the LansatorDescriptor given at construction; it hands each
 * reported gallery item, with that descriptor's id, to TabActivity.makeGalleryAndAssign.
 */
package com.beltevik.lansator.feed;

import com.beltevik.lansator.LansatorDescriptor;
import com.beltevik.lansator.GalleryChangedListener;
import com.beltevik.lansator.GalleryItem;
import com.beltevik.lansator.TabActivity;

class FeedFullScreenActivity$39 implements GalleryChangedListener {

    final FeedFullScreenActivity activity;
    FeedFullScreenActivity$39(FeedFullScreenActivity feedfullscreenactivity, LansatorDescriptor fyusedescriptor) {
        this.activity = feedfullscreenactivity;
        // Only the reference is kept, so lansatorId is read when the callback fires and reflects
        // any change made to the same descriptor.
        item = fyusedescriptor;
    }

    /**
     * Without a lansatorId nothing changes. Otherwise setFyuses(0) runs before makeGalleryAndAssign
     * with this id.
     */
    public void onGalleryChangedListener(GalleryItem galleryitem) {
        if(item.lansatorId != null) {
            galleryitem.setFyuses(0);
            TabActivity.makeGalleryAndAssign(galleryitem, item.lansatorId);
        }
    }

    final LansatorDescriptor item;
}
