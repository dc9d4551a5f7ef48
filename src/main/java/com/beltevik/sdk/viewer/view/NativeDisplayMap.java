/*
 * Implements the motion model by forwarding every call to a native DisplayMapWrapper, whose JNI
 * library is loaded when the class is first initialized.
 */
package com.beltevik.sdk.viewer.view;

import app.lansator.control.MotionModel;

import beltevik.vislib.DisplayMapWrapper;

import proguard.KeepNative;

@KeepNative
public class NativeDisplayMap implements MotionModel {

  static {
    // load native lib
    System.loadLibrary("vislib_jni");
  }

  /**
   * Null until init runs, so every other method must be called after init; calling init again
   * replaces the wrapper with a new one.
   */
  public DisplayMapWrapper displayMap;

  @Override
  public void init(double minZ, double maxZ, double idle_vel, int nFrames, int resolution,
      boolean isLoopClosed, float swipeMultiplier) {
    displayMap = new DisplayMapWrapper(minZ, maxZ, idle_vel, nFrames, resolution, isLoopClosed, swipeMultiplier);
  }

  @Override
  public void setLoopClosed(boolean loopClosed) {
    displayMap.setLoopClosed(loopClosed);
  }

  @Override
  public void setSwipeMultiplier(double multiplier) {
    displayMap.setSwipeMultiplier(multiplier);
  }

  @Override
  public double getLocationFromAcceleration(double xOrient, double yOrient, double zOrient,
      int hint) {
    // Location results come straight from the native map; this class adds no conversion.
    return displayMap.getLocationFromAcceleration(xOrient, yOrient, zOrient, hint);
  }

  @Override
  public double getLocationFromRotation(double rotX, double rotY, double rotZ, double rotW,
      int hint) {
    return displayMap.getLocationFromRotation(rotX, rotY, rotZ, rotW, hint);
  }

  @Override
  public double getLocationFromSwipe(double xdisp, double ydisp) {
    return displayMap.getLocationFromSwipe(xdisp, ydisp);
  }
}
