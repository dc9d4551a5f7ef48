package app.ui.callbacks;

import androidx.viewpager.widget.ViewPager;

/**
 * Declares nothing of its own; implementers need only the members of ViewPager.j_2.
 */
public interface PageChangeListener extends ViewPager.j_2 {}
