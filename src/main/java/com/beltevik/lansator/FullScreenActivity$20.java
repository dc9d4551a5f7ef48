/*
 * Filter listener that links the filter UI to the activity. Previews are queued on the filter view
 * with the value divided by 100 (e.g. 40 becomes 0.4). Apply saves the filters, cancel saves and
 * then unselects, and unselect goes to the activity's filter helper. getCurrentImage supplies a
 * rotated bitmap of the visible frame.
 */
package com.beltevik.lansator;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.beltevik.lansator.filtering.FilterActionListener;
import com.beltevik.lansator.filtering.FilterType;

class FullScreenActivity$20 implements FilterActionListener {
    final FullScreenActivity activity;

    FullScreenActivity$20(FullScreenActivity activity) {
        this.activity = activity;
    }

    public void onFilterSelectedPreview(FilterType filterType, int value) {
        activity.filterView.queueEvent(new FullScreenActivity$20$1(this, filterType, ((float) value) / 100.0f));
    }

    public void onFilterCancel(FilterType filterType) {
        activity.saveFilters();
        onFilterUnselect(filterType);
    }

    public Bitmap getCurrentImage() {
        // Without a cached bundle, it fetches one for the visible index and keeps it on the
        // activity for later calls.
        if (activity.bundle == null) {
            DLog.e(FullScreenActivity.TAG, "we do not yet have a saved bundle");
            boolean[] flags = {false};
            activity.bundle = activity.lansatorViewer.getImageBundle(activity.visibleImageIndex_, flags);
        }
        Bitmap visibleImage = activity.bundle.flattenToBitmap();
        if (visibleImage == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // The flattened frame is rotated 90 degrees into a new bitmap, so its width and height
        // swap.
        matrix.postRotate(90.0f);
        return Bitmap.createBitmap(visibleImage, 0, 0, visibleImage.getWidth(), visibleImage.getHeight(), matrix, true);
    }

    public void onFilterApply(FilterType filter, int intensity) {
        activity.saveFilters();
    }

    public void onFilterUnselect(FilterType filterType) {
        activity.filterHelper.onFilterUnselect(filterType);
    }
}
