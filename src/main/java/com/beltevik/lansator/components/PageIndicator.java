package com.beltevik.lansator.components;

import androidx.viewpager.widget.ViewPager;

/**
 * A PageIndicator is responsible to show an visual indicator on the
 * state of the tabs of a ViewPager. It can have different styles like
 * dots, indicator lines etc.
 * <p/>
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view The new pageIndicator ViewPager
     */

    void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view        The new pageIndicator ViewPager
     * @param initialPage ViewPager initial page
     */

    void setViewPager(ViewPager view, int initialPage);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     *
     * <p>This <strong>must</strong> be used if you need to set the page before
     * the views are drawn on screen (e.g., default start page).</p>
     *
     * @param item new current page starting with 0
     */

    void setCurrentItem(int item);

    /**
     * Set a listener for page change events.
     *
     * @param listener the page change listener
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * <p>Notify the indicator that the ViewPager  data have changed.</p>
     */

    void notifyDataSetChanged();
}
