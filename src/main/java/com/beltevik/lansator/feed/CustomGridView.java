/*
 * A GridView that installs its own scroll listener in every constructor and turns raw AbsListView
 * callbacks into OnDetectScrollListener events: reaching or nearing the end, scroll direction,
 * fling, stop and touch. Direction comes from state kept between onScroll calls, the last
 * first-visible index and the pixel top of the first child. Callbacks are skipped while no
 * detector is set.
 */
package com.beltevik.lansator.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

public class CustomGridView extends GridView {
    OnDetectScrollListener onDetectScrollListener;

    public CustomGridView(Context context) {
        super(context);
        setListeners();
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setListeners();
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setListeners();
    }

    private void setListeners() {
        // Registered through super, so a later setOnScrollListener call on this grid replaces this
        // listener and ends all detection.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int oldTop;
            private int oldFirstVisibleItem = 0;

            private void onDetectedListScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first 10, visible 6, total 16 gives 16 >= 16, so onBottom fires, and 16
                // - 10 = 6 <= 8 fires onAlmostBottom too; with total 18 only onAlmostBottom fires,
                // since 18 - 10 = 8 <= 6 + 2.
                if (firstVisibleItem + visibleItemCount >= totalItemCount)
                    onDetectScrollListener.onBottom();
                if (totalItemCount - firstVisibleItem <= visibleItemCount + 2) {
                    onDetectScrollListener.onAlmostBottom();
                }

                View view = absListView.getChildAt(0);
                int top = (view == null) ? 0 : view.getTop();
                // Within the same first row, a larger top (content moved down) means scrolling up.
                // Once the first visible index changes, comparing indices decides instead. Equal
                // tops report nothing.
                if (firstVisibleItem == oldFirstVisibleItem) {
                    if (top > oldTop) onDetectScrollListener.onUpScrolling();
                    else if (top < oldTop) onDetectScrollListener.onDownScrolling();
                } else {
                    if (firstVisibleItem < oldFirstVisibleItem) {
                        onDetectScrollListener.onUpScrolling();
                    } else {
                        onDetectScrollListener.onDownScrolling();
                    }
                }
                oldTop = top;
                oldFirstVisibleItem = firstVisibleItem;
            }

            @Override
            public void onScroll(AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                if (onDetectScrollListener != null) {
                    onDetectedListScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }

            @Override
            public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
                if (onDetectScrollListener != null) {
                    switch (scrollState) {
                        case SCROLL_STATE_FLING:
                            // Reports the first visible position last seen by onScroll, not a
                            // freshly read one.
                            onDetectScrollListener.onFlingFromPosition(oldFirstVisibleItem);
                            break;
                        case SCROLL_STATE_IDLE:
                            onDetectScrollListener.onScrollStopped();
                            break;
                        case SCROLL_STATE_TOUCH_SCROLL:
                            onDetectScrollListener.onTouching();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Widens the protected method to public so CustomScrollView can ask whether this grid is
     * scrolled away from its top.
     */
    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    public void setOnDetectScrollListener(OnDetectScrollListener onDetectScrollListener) {
        this.onDetectScrollListener = onDetectScrollListener;
    }
}
