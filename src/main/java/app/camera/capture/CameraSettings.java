/*
 * Declares lookups of camera settings by string key: flags, booleans, target resolution lists,
 * integers, floats and arrays of these; implementations decide where the values come from.
 */
package app.camera.capture;

import app.camera2.TargetResolution;

import java.util.List;

/**
 * Generic Camera-specific settings keys.
 */
public interface CameraSettings {

  boolean hasFlag(String key);

  boolean isEnabled(String key);

  List<TargetResolution> getTargets(String key);

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  boolean hasSetting(String key);

  Integer getInteger(String key);

  Integer[] getIntegerArray(String key);

  float getFloat(String key);

  float[] getFloatArray(String key);
}
