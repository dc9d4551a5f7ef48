/*
 * Mutable holder for three camera toggles (night mode, exposure lock and focus lock), each
 * starting off and read or written through plain getters and setters.
 */
package com.beltevik.lansator.Camera;

public class CameraPreferences {
  boolean mNightMode = false;
  boolean mLockExposure = false;
  boolean mLockFocus = false;

  public boolean getLockExposure() {
    return mLockExposure;
  }

  public boolean getLockFocus() {
    return mLockFocus;
  }

  public boolean getNightMode() {
    return mNightMode;
  }

  public void setLockExposure(boolean mLockExposure) {
    this.mLockExposure = mLockExposure;
  }

  public void setLockFocus(boolean mLockFocus) {
    this.mLockFocus = mLockFocus;
  }

  public void setNightMode(boolean mNightMode) {
    this.mNightMode = mNightMode;
  }

}
