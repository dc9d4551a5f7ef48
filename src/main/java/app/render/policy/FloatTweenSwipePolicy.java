/*
 * Turns swipes into events that carry a fractional frame position in a ScaleHolder, and renders
 * them from the two images in adapter slots 0 and 1. buildSwipeEvent emits an event only when the
 * frame has moved. computeDelta scales the raw swipe, and tweenSwipeEvent pairs both images with
 * the event's tweening info.
 */
package app.render.policy;

import app.cache.RendererHolder;
import app.cache.image.CacheableImage;
import app.common.GestureDetector2.GestureState;
import lansator.viewer.input.LansatorDataAdapter;
import lansator.viewer.input.InputProcessor.MotionState;
import lansator.viewer.input.InputProcessor.SwipeEvent;
import lansator.viewer.input.SwipeTweener;
import app.render.factory.ScaleHolder;

public class FloatTweenSwipePolicy implements SwipeTweener<ScaleHolder> {
    @Override
    public SwipeEvent<ScaleHolder> buildSwipeEvent(MotionState motionState, LansatorDataAdapter lansatorDataAdapter, GestureState gestureState) {
        // The test is negated, so a NaN difference also returns null. For example, prevFrame
        // 2.0000 and frame 2.0005 differ by 0.0005, which is not above 0.001, so no event is
        // built.
        if (!(Math.abs(motionState.prevFrame - motionState.frame) > 0.001f)) {
            return null;
        }
        return new SwipeEvent<>(new ScaleHolder(motionState.frame), motionState.lastFrame);
    }

    @Override
    public SwipeEvent<ScaleHolder> startSwipe(float progress, LansatorDataAdapter lansatorDataAdapter) {
        return new SwipeEvent<>(new ScaleHolder(progress), progress);
    }

    @Override
    public float computeDelta(float swipe, MotionState motionState, LansatorDataAdapter lansatorDataAdapter) {
        // For example, a swipe of 50 gives a delta of 0.5.
        return swipe * 0.01f;
    }

    @Override
    public RendererHolder<ScaleHolder> tweenSwipeEvent(SwipeEvent<ScaleHolder> swipeEvent, LansatorDataAdapter lansatorDataAdapter) {
        CacheableImage frame = lansatorDataAdapter.getFrame(0);
        CacheableImage frame2 = lansatorDataAdapter.getFrame(1);
        // Both images are needed, so no holder is built with only one of them.
        if (frame == null || frame2 == null) {
            return null;
        }
        RendererHolder<ScaleHolder> rendererHolder = new RendererHolder<>();
        rendererHolder.addRenderer(frame, 0);
        rendererHolder.addRenderer(frame2, 1);
        rendererHolder.tweeningInfo = swipeEvent.tweeningInfo;
        return rendererHolder;
    }
}
