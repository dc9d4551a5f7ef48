/*
 * Handles the YES button of the delete-gallery dialog. It asks GalleryManager to delete the
 * gallery named by the owning GalleryActionListener's key, sets AppController.debugFlagB and pops
 * the navigator's back stack.
 */
package app.feed.menu;

import android.content.DialogInterface;

import app.api.GalleryManager;

import com.beltevik.lansator.AppController;

/**
 * delete confirm listener for the delete gallery YES NO dialog
 */
public class DeleteConfirmListener implements DialogInterface.OnClickListener {

    public final GalleryActionListener galleryAction;

    public DeleteConfirmListener(GalleryActionListener galleryAction) {
        this.galleryAction = galleryAction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No callback is passed, so the back stack is popped at once, without waiting for the
        // deletion's result.
        GalleryManager.deleteGallery(this.galleryAction.galleryKey, null);
        AppController.debugFlagB  = true;
        galleryAction.feed.popBackStack();
    }
}
