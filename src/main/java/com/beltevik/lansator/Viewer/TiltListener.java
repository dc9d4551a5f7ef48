/*
 * Callback for a tilt given as a direction and an amount.
 */
package com.beltevik.lansator.Viewer;

public interface TiltListener {
  public abstract void onTilt(String direction, int tilt);
}
