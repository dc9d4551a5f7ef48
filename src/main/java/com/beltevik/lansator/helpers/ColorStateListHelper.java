/*
 * Builds two-state ColorStateLists: the first entry matches the selected state and the empty
 * second entry matches every other state, and since the first matching entry wins, selected must
 * stay first. Colors come either as direct ints or as theme attributes resolved through
 * UIHelper.getThemeColor.
 */
package com.beltevik.lansator.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;

import com.beltevik.lansator.R;

public class ColorStateListHelper {
    public static ColorStateList getCameraTabStates(Context context) {
        // The camera tab uses colorAccentCamera when selected and the vis_black attribute from the
        // ocs.vis library otherwise.
        return new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{UIHelper.getThemeColor(context, R.attr.colorAccentCamera),
                        UIHelper.getThemeColor(context, ocs.vis.R.attr.vis_black)});
    }

    public static ColorStateList getSelectedColorStateList(@ColorInt int defaultColor, @ColorInt int selectedColor) {
        return new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{selectedColor, defaultColor});
    }


    /**
     * The attributes are resolved against the given context's theme at call time, so the list does
     * not follow later theme changes.
     */
    public static ColorStateList getStyledSelectedColorStateList(Context context, @AttrRes int defaultColor,
                                                                 @AttrRes int selectedColor) {
        return new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{UIHelper.getThemeColor(context, selectedColor),
                        UIHelper.getThemeColor(context, defaultColor)});
    }

    /**
     * Regular tabs use colorAccent when selected and colorPrimary otherwise.
     */
    public static ColorStateList getTabStates(Context context) {
        return new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{UIHelper.getThemeColor(context, R.attr.colorAccent),
                        UIHelper.getThemeColor(context, R.attr.colorPrimary)});
    }
}
