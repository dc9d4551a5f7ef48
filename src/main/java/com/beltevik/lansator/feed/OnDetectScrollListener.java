package com.beltevik.lansator.feed;

/**
 * The scroll events CustomGridView reports to its listener.
 */
public interface OnDetectScrollListener {

    void onUpScrolling();

    void onDownScrolling();

    void onBottom();

    void onAlmostBottom();

    void onFlingFromPosition(int position);

    void onScrollStopped();

    void onTouching();
}
