/*
 * Builds a StateListDrawable that shows one drawable when selected and another in every other
 * state.
 */
package com.beltevik.lansator.helpers;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public class DrawableStateListHelper {
    public static StateListDrawable getStateListDrawable(Drawable normal, Drawable selected) {
        StateListDrawable iconList = new StateListDrawable();
        iconList.addState(new int[]{android.R.attr.state_selected}, selected);
        // The wildcard is added after the selected entry because the first matching state wins.
        iconList.addState(StateSet.WILD_CARD, normal);
        return iconList;
    }
}
