/*
 * Motion counterpart of the video swipe policy. It builds MatrixHolder events from the motion
 * state and hands rendering to CoroutineLauncher.launch. There is no gesture state here, so the
 * fractional path depends only on special rendering and the amount of movement. computeOffset
 * passes the tilt through unchanged.
 */
package app.render.policy;

import app.cache.RendererHolder;
import lansator.viewer.input.LansatorDataAdapter;
import lansator.viewer.input.InputProcessor.MotionEvent2;
import lansator.viewer.input.InputProcessor.MotionState;
import lansator.viewer.input.MotionTweener;
import app.render.factory.MatrixHolder;
import app.viewer.core.ui.render.support.CoroutineLauncher;

public class VideoSwipePolicy implements MotionTweener<MatrixHolder> {
    @Override
    public float computeOffset(float tilt, MotionState motionState, LansatorDataAdapter lansatorDataAdapter) {
        return tilt;
    }

    @Override
    public MotionEvent2<MatrixHolder> startMotion(MotionState motionState, LansatorDataAdapter lansatorDataAdapter) {
        // If special rendering is needed but the move is under 1e-4, control falls through to the
        // whole-frame check. An event is still emitted when frameInt changed.
        if (lansatorDataAdapter.needsSpecialRender() && Math.abs(motionState.prevFrame - motionState.frame) >= 1.0E-4f) {
            return new MotionEvent2<>(new MatrixHolder(motionState.frame, motionState.frameInt), motionState.lastFrame);
        }
        int prevFrameInt = motionState.prevFrameInt;
        int frameInt = motionState.frameInt;
        if (prevFrameInt == frameInt) {
            return null;
        }
        // Both fields take frameInt, so the float position is a whole frame.
        return new MotionEvent2<>(new MatrixHolder(frameInt, frameInt), motionState.lastFrame);
    }

    @Override
    public RendererHolder<MatrixHolder> tweenMotion(MotionEvent2<MatrixHolder> motionEvent2, LansatorDataAdapter lansatorDataAdapter) {
        return CoroutineLauncher.launch(motionEvent2.tweeningInfo, lansatorDataAdapter);
    }
}
