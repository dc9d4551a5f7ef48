package lansator.viewer.input;

import app.cache.RendererHolder;
import app.common.GestureDetector2;
import app.render.tween.TweeningInfo;

/**
 * For returning some renderer state in when the interface for a motion policy is going to be used
 * @param <TweeningInfoType>
 */
public interface SwipeTweener<TweeningInfoType extends TweeningInfo> {

    RendererHolder<TweeningInfoType> tweenSwipeEvent(InputProcessor.SwipeEvent<TweeningInfoType> swipey, LansatorDataAdapter adapter);

    /**
     * InputProcessor multiplies the returned delta by the damping factor and does not hold its
     * lock during this call.
     */
    float computeDelta(float swipe, InputProcessor.MotionState motionState, LansatorDataAdapter model);

    InputProcessor.SwipeEvent<TweeningInfoType> buildSwipeEvent(InputProcessor.MotionState motionState, LansatorDataAdapter adapter, GestureDetector2.GestureState state);

    /**
     * Must not return null: startTween sets the sequence number and reads the progress.
     */
    InputProcessor.SwipeEvent<TweeningInfoType> startSwipe(float progress, LansatorDataAdapter adapter);

}
