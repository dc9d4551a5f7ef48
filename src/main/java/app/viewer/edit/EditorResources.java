/*
 * The values are passed straight to Context.getColor or Resources.getColor.
 */
package app.viewer.edit;

/**
 * Color resource ids. MeshOverlayView reads lansator_mesh_color through getColor.
 */
public final class EditorResources {

    /**
     * This must equal a real color id in the app resources, or the lookup throws
     * Resources.NotFoundException.
     */
    public static final int lansator_mesh_color = 2131099804;

    public static final int lansator_progress_bar_color = 2131099805;

    public static final int notification_action_color_filter = 2131099925;

    public static final int notification_icon_bg_color = 2131099926;
    public static final int ripple_material_light = 2131099950;
    public static final int secondary_text_default_material_light = 2131099953;
}
