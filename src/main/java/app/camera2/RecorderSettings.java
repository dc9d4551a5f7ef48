/*
 * Holds recorder settings as a RenderNode over a RenderValues map, with typed keys for target
 * resolution and exposure type and three integer codes for the exposure type value.
 */
package app.camera2;

import app.lansator.core.TypedKey;
import app.render.values.RenderNode;
import app.render.values.RenderValues;

/**
 * A config object for the camera.
 */
public class RecorderSettings extends RenderNode {

    public static final TypedKey<TargetResolution> TARGET_RESOLUTION = new TypedKey<>("com.beltevik.sdk.key.target.resolution");
    public static final TypedKey<Integer> EXPOSURE_TYPE = new TypedKey<>("com.beltevik.sdk.camera.exposuretype");

    public static final Integer EXPOSURE_TYPE_1 = 1;

    public static final Integer EXPOSURE_TYPE_3 = 3;

    public static final Integer EXPOSURE_TYPE_4 = 4;
    
    public RecorderSettings(RenderValues renderValues) {
        super(renderValues);
    }

    /**
     * Adds nothing to its generic Builder superclass.
     */
    public static class RecorderSettingsBuilder extends Builder<RecorderSettingsBuilder, RecorderSettings> {

    }
}
