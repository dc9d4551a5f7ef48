/*
 * Callback interface with a single no-argument onDraw() method for draw notifications.
 */
package com.beltevik.lansator.Viewer;

public interface CustomOnDrawListener {
  void onDraw();
}
