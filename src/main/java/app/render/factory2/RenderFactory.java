/*
 * Declares factory methods for a render delegate and its motion and swipe tweeners.
 */
package app.render.factory2;

import lansator.viewer.input.MotionTweener;
import lansator.viewer.input.SwipeTweener;

import com.beltevik.sdk.common.rendering.RenderDelegate;

public interface RenderFactory{
    RenderDelegate generateDelegate();
    MotionTweener generateMotionPolicy();
    SwipeTweener generateSwipePolicy();
}
