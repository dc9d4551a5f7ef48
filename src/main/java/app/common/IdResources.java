/*
 * Republishes view and tag IDs from the generated R.id class as public static int fields, each
 * holding the value of the R.id entry with the same name. The class has no methods and no state
 * beyond these fields. Their values are read from R.id when the class is first initialized, so
 * callers get the same numbers they would get from R.id directly.
 */
package app.common;

import com.beltevik.lansator.R;

/**
 * Defines all the IDs of the views.
 */
public final class IdResources {
    /**
     * Each value is an opaque resource ID. Compare it only for equality, and never rely on its
     * numeric value or on any order between fields.
     */
    public static final int accessibility_action_clickable_span = R.id.accessibility_action_clickable_span;
    /**
     * There are thirty-two accessibility_custom_action fields, with suffixes 0 through 31. They
     * are listed in string order of their names, so 10 through 19 come before 2. The order in
     * which they are declared therefore does not follow the numeric suffix.
     */
    public static final int accessibility_custom_action_0 = R.id.accessibility_custom_action_0;
    public static final int accessibility_custom_action_1 = R.id.accessibility_custom_action_1;
    public static final int accessibility_custom_action_10 = R.id.accessibility_custom_action_10;
    public static final int accessibility_custom_action_11 = R.id.accessibility_custom_action_11;
    public static final int accessibility_custom_action_12 = R.id.accessibility_custom_action_12;
    public static final int accessibility_custom_action_13 = R.id.accessibility_custom_action_13;
    public static final int accessibility_custom_action_14 = R.id.accessibility_custom_action_14;
    public static final int accessibility_custom_action_15 = R.id.accessibility_custom_action_15;
    public static final int accessibility_custom_action_16 = R.id.accessibility_custom_action_16;
    public static final int accessibility_custom_action_17 = R.id.accessibility_custom_action_17;
    public static final int accessibility_custom_action_18 = R.id.accessibility_custom_action_18;
    public static final int accessibility_custom_action_19 = R.id.accessibility_custom_action_19;
    /**
     * Suffix 2 sits here, after 19, because names are compared character by character. The same
     * holds for 3 after 29 and for 4 through 9 after 31.
     */
    public static final int accessibility_custom_action_2 = R.id.accessibility_custom_action_2;
    public static final int accessibility_custom_action_20 = R.id.accessibility_custom_action_20;
    public static final int accessibility_custom_action_21 = R.id.accessibility_custom_action_21;
    public static final int accessibility_custom_action_22 = R.id.accessibility_custom_action_22;
    public static final int accessibility_custom_action_23 = R.id.accessibility_custom_action_23;
    public static final int accessibility_custom_action_24 = R.id.accessibility_custom_action_24;
    public static final int accessibility_custom_action_25 = R.id.accessibility_custom_action_25;
    public static final int accessibility_custom_action_26 = R.id.accessibility_custom_action_26;
    public static final int accessibility_custom_action_27 = R.id.accessibility_custom_action_27;
    public static final int accessibility_custom_action_28 = R.id.accessibility_custom_action_28;
    public static final int accessibility_custom_action_29 = R.id.accessibility_custom_action_29;
    public static final int accessibility_custom_action_3 = R.id.accessibility_custom_action_3;
    public static final int accessibility_custom_action_30 = R.id.accessibility_custom_action_30;
    public static final int accessibility_custom_action_31 = R.id.accessibility_custom_action_31;
    public static final int accessibility_custom_action_4 = R.id.accessibility_custom_action_4;
    public static final int accessibility_custom_action_5 = R.id.accessibility_custom_action_5;
    public static final int accessibility_custom_action_6 = R.id.accessibility_custom_action_6;
    public static final int accessibility_custom_action_7 = R.id.accessibility_custom_action_7;
    public static final int accessibility_custom_action_8 = R.id.accessibility_custom_action_8;
    /**
     * Suffix 9 closes the range 0 through 31. Any new suffix needs a matching entry in R.id, or
     * the field will not compile.
     */
    public static final int accessibility_custom_action_9 = R.id.accessibility_custom_action_9;
    public static final int action_container = R.id.action_container;
    /**
     * The annotation only silences unused-member warnings for the field below. It leaves the
     * value, visibility and initialization of that field unchanged.
     */
    @SuppressWarnings("unused")
    public static final int action_divider = R.id.action_divider;
    public static final int action_image = R.id.action_image;
    @SuppressWarnings("unused")
    public static final int action_text = R.id.action_text;
    @SuppressWarnings("unused")
    public static final int actions = R.id.actions;
    /**
     * async, blocking and forever are plain copies like every other field here, and this class
     * attaches no behaviour to them.
     */
    public static final int async = R.id.async;
    public static final int blocking = R.id.blocking;
    public static final int chronometer = R.id.chronometer;
    @SuppressWarnings("unused")
    public static final int dialog_button = R.id.dialog_button;
    public static final int forever = R.id.forever;
    /** The ID of the spinner view displayed when the Lansator is loading. */
    public static final int lansatorViewLoadingSpinner = R.id.lansatorViewLoadingSpinner;
    /** The ID of the placeholder view. */
    public static final int lansatorViewPlaceholder = R.id.lansatorViewPlaceholder;
    /**
     * After the two lansatorView fields, which break the alphabetical run that ends at forever,
     * the list picks up again at icon. Declaration order has no effect on any value.
     */
    public static final int icon = R.id.icon;
    @SuppressWarnings("unused")
    public static final int icon_group = R.id.icon_group;
    @SuppressWarnings("unused")
    public static final int info = R.id.info;
    /**
     * italic and normal are copied the same way as the view IDs around them. Nothing in this class
     * distinguishes them from those IDs.
     */
    public static final int italic = R.id.italic;
    @SuppressWarnings("unused")
    public static final int line1 = R.id.line1;
    @SuppressWarnings("unused")
    public static final int line3 = R.id.line3;
    public static final int normal = R.id.normal;
    /**
     * The three notification_ fields are declared in sorted order, with notification_main_column
     * before notification_main_column_container.
     */
    public static final int notification_background = R.id.notification_background;
    public static final int notification_main_column = R.id.notification_main_column;
    public static final int notification_main_column_container = R.id.notification_main_column_container;
    @SuppressWarnings("unused")
    public static final int right_icon = R.id.right_icon;
    public static final int right_side = R.id.right_side;
    /**
     * From here to tag_unhandled_key_listeners the fields share the tag_ prefix and stay together
     * in sorted order. Like the rest, they carry only the R.id value.
     */
    public static final int tag_accessibility_actions = R.id.tag_accessibility_actions;
    public static final int tag_accessibility_clickable_spans = R.id.tag_accessibility_clickable_spans;
    public static final int tag_accessibility_heading = R.id.tag_accessibility_heading;
    public static final int tag_accessibility_pane_title = R.id.tag_accessibility_pane_title;
    public static final int tag_screen_reader_focusable = R.id.tag_screen_reader_focusable;
    public static final int tag_transition_group = R.id.tag_transition_group;
    public static final int tag_unhandled_key_event_manager = R.id.tag_unhandled_key_event_manager;
    public static final int tag_unhandled_key_listeners = R.id.tag_unhandled_key_listeners;
    @SuppressWarnings("unused")
    public static final int text = R.id.text;
    @SuppressWarnings("unused")
    public static final int text2 = R.id.text2;
    @SuppressWarnings("unused")
    public static final int time = R.id.time;
    /**
     * title is the last field. Every field follows the same one-line pattern, so a new ID is added
     * by declaring a field initialized from the R.id entry of the same name.
     */
    public static final int title = R.id.title;
}
