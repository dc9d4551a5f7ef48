/*
 * Runnable passed to the filter view's queueEvent. It loads the given filter type at the stored
 * fraction into the filtered texture renderer's filter list, reinitializes that renderer so the
 * change takes effect, then requests a redraw.
 */
package com.beltevik.lansator;

import com.beltevik.lansator.filtering.FilterType;

class FullScreenActivity$20$1 implements Runnable {
    final FullScreenActivity$20 listener;
    final FilterType filterType;
    final float fraction;

    public void run() {
        listener.activity.filterHelper.loadFilters(listener.activity.filterView.renderer_.filtered_texture_renderer_.filters, this.filterType, this.fraction);
        listener.activity.filterView.renderer_.filtered_texture_renderer_.reinitialize();
        listener.activity.filterView.requestRender();
    }

    FullScreenActivity$20$1(FullScreenActivity$20 listener, FilterType filterType, float f) {
        this.listener = listener;
        this.filterType = filterType;
        this.fraction = f;
    }
}
