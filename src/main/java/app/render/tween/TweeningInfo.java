/*
 * Reports the progress of an animation as a float value.
 */
package app.render.tween;

public interface TweeningInfo {
    float getProgress();
}
