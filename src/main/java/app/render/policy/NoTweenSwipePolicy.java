package app.render.policy;

import app.cache.RendererHolder;
import app.cache.image.CacheableImage;
import app.common.GestureDetector2.GestureState;
import lansator.viewer.input.LansatorDataAdapter;
import lansator.viewer.input.InputProcessor.MotionState;
import lansator.viewer.input.InputProcessor.SwipeEvent;
import lansator.viewer.input.SwipeTweener;
import app.render.factory.ScaleHolder;
import app.util.AppUtils;

/**
 * Whole-frame swipe. Positions are mapped to integer frames, and no tweening happens between
 * frames.
 */
public class NoTweenSwipePolicy implements SwipeTweener<ScaleHolder> {
    @Override
    public RendererHolder<ScaleHolder> tweenSwipeEvent(SwipeEvent<ScaleHolder> swipeEvent, LansatorDataAdapter lansatorDataAdapter) {
        int i = (int) swipeEvent.tweeningInfo.value;
        CacheableImage frame = lansatorDataAdapter.getFrame(i);
        if (frame != null) {
            RendererHolder<ScaleHolder> rendererHolder = new RendererHolder<>();
            rendererHolder.addRenderer(frame, i);
            rendererHolder.tweeningInfo = swipeEvent.tweeningInfo;
            return rendererHolder;
        }
        // The log names the frame and the lansator id, so a missing image can be traced to its
        // source.
        StringBuilder message = new StringBuilder("Got a null image for frame ");
        message.append(i).append(" on non-tween Lansator for ID ");
        message.append(lansatorDataAdapter.lansator.id);
        AppUtils.log("NoTweenSwipePolicy", message.toString());
        return null;
    }

    @Override
    public float computeDelta(float swipe, MotionState motionState, LansatorDataAdapter lansatorDataAdapter) {
        return swipe;
    }

    @Override
    public SwipeEvent<ScaleHolder> startSwipe(float progress, LansatorDataAdapter lansatorDataAdapter) {
        // The fraction is clamped to [0, 1], scaled over the start-bound-to-end span, and
        // truncated. It is then offset by the start bound and clamped to the visible range. For
        // example, start 10, end 50 and progress 0.5 give frame 30.
        int frameSpan = lansatorDataAdapter.getEndFrame() - lansatorDataAdapter.getStartBound();
        return new SwipeEvent<>(new ScaleHolder(AppUtils.clamp(lansatorDataAdapter.getStartBound() + ((int) (Math.max(0.0f, Math.min(1.0f, progress)) * frameSpan)), lansatorDataAdapter.getMinVisibleFrame(), lansatorDataAdapter.getMaxVisibleFrame())), progress);
    }

    @Override
    public SwipeEvent<ScaleHolder> buildSwipeEvent(MotionState motionState, LansatorDataAdapter lansatorDataAdapter, GestureState gestureState) {
        int prevFrameInt = motionState.prevFrameInt;
        int frameInt = motionState.frameInt;
        // Returns null while the integer frame is unchanged.
        if (prevFrameInt == frameInt) {
            return null;
        }
        return new SwipeEvent<>(new ScaleHolder(frameInt), motionState.lastFrame);
    }
}
