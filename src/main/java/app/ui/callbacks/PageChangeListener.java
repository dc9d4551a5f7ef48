package app.ui.callbacks;

import androidx.viewpager.widget.ViewPager;

/**
 * Declares nothing of its own; implementers need only the members of ViewPager.OnPageChangeListener.
 */
public interface PageChangeListener extends ViewPager.OnPageChangeListener {}
