/*
 * Steps through whole frames on motion. startMotion emits an event only when the integer frame
 * changes, storing that frame in a ScaleHolder. tweenMotion reads the value back as an index and
 * fetches that single image. computeOffset passes the tilt through unchanged.
 */
package app.render.policy;

import app.cache.RendererHolder;
import app.cache.image.CacheableImage;
import lansator.viewer.input.LansatorDataAdapter;
import lansator.viewer.input.InputProcessor.MotionEvent2;
import lansator.viewer.input.InputProcessor.MotionState;
import lansator.viewer.input.MotionTweener;
import app.render.factory.ScaleHolder;

public class FrameSwipePolicy implements MotionTweener<ScaleHolder> {
    @Override
    public float computeOffset(float tilt, MotionState motionState, LansatorDataAdapter lansatorDataAdapter) {
        return tilt;
    }

    @Override
    public MotionEvent2<ScaleHolder> startMotion(MotionState motionState, LansatorDataAdapter lansatorDataAdapter) {
        int prevFrameInt = motionState.prevFrameInt;
        int frameInt = motionState.frameInt;
        // For example, 4 to 4 gives null, and 4 to 5 gives an event for frame 5.
        if (prevFrameInt == frameInt) {
            return null;
        }
        return new MotionEvent2<>(new ScaleHolder(frameInt), motionState.lastFrame);
    }

    @Override
    public RendererHolder<ScaleHolder> tweenMotion(MotionEvent2<ScaleHolder> motionEvent2, LansatorDataAdapter lansatorDataAdapter) {
        // The cast truncates the value back to the whole frame that startMotion stored.
        int i = (int) motionEvent2.tweeningInfo.value;
        CacheableImage frame = lansatorDataAdapter.getFrame(i);
        // If the image is missing, null is returned and no holder is built.
        if (frame == null) {
            return null;
        }
        RendererHolder<ScaleHolder> rendererHolder = new RendererHolder<>();
        rendererHolder.addRenderer(frame, i);
        rendererHolder.tweeningInfo = motionEvent2.tweeningInfo;
        return rendererHolder;
    }
}
