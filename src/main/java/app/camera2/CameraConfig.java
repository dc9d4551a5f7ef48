/*
 * Collects one camera's capabilities and the app's enabled recording modes into a RenderValues map
 * under typed keys, wrapped in a CameraConfig. Callers set cameraId and provider on
 * CameraConfigBuilder and then call build(). build() queries the CameraSettings provider for that
 * id and reads the mode flags from the AppConfig singleton. The private constructor makes build()
 * the only way to create one, and readers fetch values from attributes with the same TypedKey
 * constants.
 */
package app.camera2;

import android.annotation.TargetApi;
import android.os.Build;

import app.auth2.AppConfig;
import app.camera.capture.CameraSettings;
import app.lansator.core.TypedKey;
import app.render.values.RenderValues;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraConfig {

    /**
     * Typed keys for the attributes map; each key's generic type fixes the type of value stored
     * and read under it.
     */
    public static final TypedKey<Integer> SENSOR_ORIENTATION = new TypedKey<>("com.beltevik.sdk.key.camera.sensor.orientation");
    public static final TypedKey<List<TargetResolution>> SUPPORTED_RESOLUTIONS = new TypedKey<>("com.beltevik.sdk.key.target.resolution.supported");
    public static final TypedKey<Integer[]> SUPPORTED_EXPOSURE_TYPES = new TypedKey<>("com.beltevik.sdk.key.camera.exposuretype.supported");
    public static final TypedKey<Float> MAX_DIGITAL_ZOOM = new TypedKey<>("com.beltevik.sdk.key.camera.maxdigitalzoomfactor");
    public static final TypedKey<Boolean> OPTICAL_ZOOM_SUPPORTED = new TypedKey<>("com.beltevik.sdk.key.camera.opticalzoom.supported");
    public static final TypedKey<float[]> AVAILABLE_FOCAL_LENGTHS = new TypedKey<>("com.beltevik.sdk.key.camera.availablefocallengths");
    public static final TypedKey<Boolean> FLASH_SUPPORTED = new TypedKey<>("com.beltevik.sdk.key.camera.flash.supported");
    public static final TypedKey<Boolean> CAR_MODE_SUPPORTED  = new TypedKey<>("com.beltevik.sdk.key.camera.carmode.supported");
    public static final TypedKey<Boolean> CAR_MODE_ENABLED  = new TypedKey<>("com.beltevik.sdk.key.camera.carmode.enabled");
    public static final TypedKey<Boolean> PORTRAIT_ENABLED  = new TypedKey<>("com.beltevik.sdk.key.camera.portrait.enabled");
    public static final TypedKey<Boolean> TURNTABLE_ENABLED  = new TypedKey<>("com.beltevik.sdk.key.camera.turntable.enabled");

    public RenderValues attributes;


    private CameraConfig(RenderValues attributes) {
        this.attributes = attributes;
    }

    public static class CameraConfigBuilder {
        public String cameraId;
        public CameraSettings provider;

        public CameraConfig build() {
            // Both fields are required; a missing one throws instead of producing a config with no
            // capabilities.
            if (cameraId == null || provider == null) {
                throw new IllegalArgumentException("CameraId and Provider must be set before build()");
            }

            // A fresh map per build, so configs built for different cameras share no state.
            RenderValues renderValues = new RenderValues();

            //
            // Set the capabilities for this Camera.
            //

                if (provider.getTargets(cameraId) != null) {
                    // Resolutions, exposure types and sensor orientation are stored only when the
                    // provider returns non-null, so these three keys may be absent; each getter is
                    // called twice, once to test and once to store.
                    renderValues.put(CameraConfig.SUPPORTED_RESOLUTIONS, provider.getTargets(cameraId));
                }

                if (provider.getIntegerArray(cameraId) != null) {
                    renderValues.put(CameraConfig.SUPPORTED_EXPOSURE_TYPES, provider.getIntegerArray(cameraId));
                }

                if (provider.getInteger(cameraId) != null) {
                    renderValues.put(CameraConfig.SENSOR_ORIENTATION, provider.getInteger(cameraId));
                }

                // The remaining capability keys are written with whatever the provider returns,
                // without a null check.
                renderValues.put(CameraConfig.MAX_DIGITAL_ZOOM, provider.getFloat(cameraId));
                renderValues.put(CameraConfig.OPTICAL_ZOOM_SUPPORTED, provider.hasFlag(cameraId));
                renderValues.put(CameraConfig.AVAILABLE_FOCAL_LENGTHS, provider.getFloatArray(cameraId));
                renderValues.put(CameraConfig.FLASH_SUPPORTED, provider.hasSetting(cameraId));
                renderValues.put(CameraConfig.CAR_MODE_SUPPORTED, provider.isEnabled(cameraId));
                // The three mode flags come from the app-wide config rather than the camera, so
                // they are the same for every cameraId.
                renderValues.put(CameraConfig.CAR_MODE_ENABLED, AppConfig.getInstance().isModeEnabled("car"));
                renderValues.put(CameraConfig.PORTRAIT_ENABLED, AppConfig.getInstance().isModeEnabled("portrait"));
                renderValues.put(CameraConfig.TURNTABLE_ENABLED, AppConfig.getInstance().isModeEnabled("turn"));

            return new CameraConfig(renderValues);
        }
    }
}
