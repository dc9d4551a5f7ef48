package app.common;

import com.beltevik.lansator.R;

/**
 * Defines the resources for the colors.
 */
public final class ColorResources {
    /** Color of the Lansator progress bar. */
    public static final int lansator_progress_bar_color = R.color.lansator_progress_bar_color;
    /** Color filter to apply to a notification action button. */
    public static final int notification_action_color_filter = R.color.notification_action_color_filter;
    /**
     * Color to be used as background in the Notification's large icon.
     */
    public static final int notification_icon_bg_color = R.color.notification_icon_bg_color;
    /** The color of a ripple touch environment.  */
    public static final int ripple_material_light = R.color.ripple_material_light;
    /**
     * Like the fields above, this copies the R.color id of the same name. The value is a resource
     * id, not a color, and must be resolved through Resources.
     */
    public static final int secondary_text_default_material_light = R.color.secondary_text_default_material_light;
}
