/*
 * Motion counterpart of the float tween swipe policy. Tilt is scaled down, and startMotion emits a
 * fractional-frame event only when the frame has moved. tweenMotion then pairs the images in
 * adapter slots 0 and 1 with the event's tweening info.
 */
package app.render.policy;

import app.cache.RendererHolder;
import app.cache.image.CacheableImage;
import lansator.viewer.input.LansatorDataAdapter;
import lansator.viewer.input.InputProcessor.MotionEvent2;
import lansator.viewer.input.InputProcessor.MotionState;
import lansator.viewer.input.MotionTweener;
import app.render.factory.ScaleHolder;

public class TweenSwipePolicy implements MotionTweener<ScaleHolder> {
    @Override
    public float computeOffset(float tilt, MotionState motionState, LansatorDataAdapter lansatorDataAdapter) {
        // For example, a tilt of 10 gives an offset of 0.75.
        return tilt * 0.075f;
    }

    @Override
    public MotionEvent2<ScaleHolder> startMotion(MotionState motionState, LansatorDataAdapter lansatorDataAdapter) {
        // Negated, so a NaN difference also gives null. A difference of exactly 0.001 gives null,
        // since the test is strictly greater.
        if (!(Math.abs(motionState.prevFrame - motionState.frame) > 0.001f)) {
            return null;
        }
        return new MotionEvent2<>(new ScaleHolder(motionState.frame), motionState.lastFrame);
    }

    @Override
    public RendererHolder<ScaleHolder> tweenMotion(MotionEvent2<ScaleHolder> motionEvent2, LansatorDataAdapter lansatorDataAdapter) {
        CacheableImage frame = lansatorDataAdapter.getFrame(0);
        CacheableImage frame2 = lansatorDataAdapter.getFrame(1);
        // Null is returned unless both slot images are present.
        if (frame == null || frame2 == null) {
            return null;
        }
        RendererHolder<ScaleHolder> rendererHolder = new RendererHolder<>();
        rendererHolder.addRenderer(frame, 0);
        rendererHolder.addRenderer(frame2, 1);
        rendererHolder.tweeningInfo = motionEvent2.tweeningInfo;
        return rendererHolder;
    }
}
