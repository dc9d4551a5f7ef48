/*
 * Motion policy called by InputProcessor: computeOffset turns a tilt into a frame offset,
 * startMotion builds the event to queue, and tweenMotion turns a dispatched event into renderer
 * state.
 */
package lansator.viewer.input;

import app.cache.RendererHolder;
import app.render.tween.TweeningInfo;

public interface MotionTweener<TweeningInfoType extends TweeningInfo> {

    RendererHolder<TweeningInfoType> tweenMotion(InputProcessor.MotionEvent2<TweeningInfoType> motionEvent, LansatorDataAdapter adapter);

    float computeOffset(float tilt, InputProcessor.MotionState state, LansatorDataAdapter model);

    InputProcessor.MotionEvent2<TweeningInfoType> startMotion(InputProcessor.MotionState state, LansatorDataAdapter adapter);
}
