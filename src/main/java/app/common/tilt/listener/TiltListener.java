/*
 * Callback that receives a tilt as a direction string and an integer amount.
 */
package app.common.tilt.listener;

public interface TiltListener {
  void onTilt(String direction, int tilt);
}
