/*
 * Maps swipes onto a video frame position held in a MatrixHolder as a float frame plus a whole
 * frame, and passes rendering to CoroutineLauncher.launch. startSwipe turns a progress fraction
 * into a clamped frame. buildSwipeEvent sends fractional updates while the adapter needs special
 * rendering and the gesture is still going. Otherwise it sends only whole-frame changes.
 * computeDelta passes the swipe through unchanged.
 */
package app.render.policy;

import app.cache.RendererHolder;
import app.common.GestureDetector2.GestureState;
import lansator.viewer.input.LansatorDataAdapter;
import lansator.viewer.input.InputProcessor.MotionState;
import lansator.viewer.input.InputProcessor.SwipeEvent;
import lansator.viewer.input.SwipeTweener;
import app.render.factory.MatrixHolder;
import app.viewer.core.ui.render.support.CoroutineLauncher;

public class FloatVideoSwipePolicy implements SwipeTweener<MatrixHolder> {
    @Override
    public float computeDelta(float swipe, MotionState motionState, LansatorDataAdapter lansatorDataAdapter) {
        return swipe;
    }

    @Override
    public RendererHolder<MatrixHolder> tweenSwipeEvent(SwipeEvent<MatrixHolder> swipeEvent, LansatorDataAdapter lansatorDataAdapter) {
        return CoroutineLauncher.launch(swipeEvent.tweeningInfo, lansatorDataAdapter);
    }

    @Override
    public SwipeEvent<MatrixHolder> startSwipe(float progress, LansatorDataAdapter lansatorDataAdapter) {
        // Maps the fraction, clamped to [0, 1], onto the start-bound-to-end span, then clamps the
        // result to the visible range. For example, start 0, end 40 and progress 0.3 give 12.0.
        float frame = Math.max(0.0f, Math.min(1.0f, progress)) * (lansatorDataAdapter.getEndFrame() - lansatorDataAdapter.getStartBound()) + lansatorDataAdapter.getStartBound();
        // The span result is clamped again to the visible range. For example, 12.0 with a minimum
        // visible frame of 15 becomes 15.
        float minVisibleFrame = lansatorDataAdapter.getMinVisibleFrame();
        float maxVisibleFrame = lansatorDataAdapter.getMaxVisibleFrame();
        if (frame < minVisibleFrame) {
            frame = minVisibleFrame;
        } else if (frame > maxVisibleFrame) {
            frame = maxVisibleFrame;
        }
        // Math.floor rounds negative frames down, unlike a cast: -0.5 gives -1, where a cast would
        // give 0.
        int floor = (int) Math.floor(frame);
        return new SwipeEvent<>(new MatrixHolder(frame, floor), progress);
    }

    @Override
    public SwipeEvent buildSwipeEvent(MotionState motionState, LansatorDataAdapter lansatorDataAdapter, GestureState gestureState) {
        // Once the gesture reaches HAS_ENDED, this falls through to the whole-frame path, so the
        // final event lands on an integer frame.
        if (lansatorDataAdapter.needsSpecialRender() && gestureState != GestureState.HAS_ENDED) {
            // A difference equal to 1e-4 still counts as movement, because the test is >=.
            if (!(Math.abs(motionState.prevFrame - motionState.frame) >= 1.0E-4f)) {
                return null;
            }
            return new SwipeEvent<>(new MatrixHolder(motionState.frame, motionState.frameInt), motionState.lastFrame);
        }
        int prevFrameInt = motionState.prevFrameInt;
        int frameInt = motionState.frameInt;
        // For example, frameInt going from 7 to 7 gives null, and 7 to 8 gives MatrixHolder(8, 8).
        if (prevFrameInt == frameInt) {
            return null;
        }
        return new SwipeEvent<>(new MatrixHolder(frameInt, frameInt), motionState.lastFrame);
    }
}
