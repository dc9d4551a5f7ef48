/*
 * Wraps one float so it can serve as TweeningInfo progress.
 */
package app.render.factory;

import app.render.tween.TweeningInfo;

public class ScaleHolder implements TweeningInfo {
    public float value = 0;

    public ScaleHolder(float scale) {
        value = scale;
    }

    @Override
    public float getProgress() {
        return value;
    }
}
