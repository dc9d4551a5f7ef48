/*
 * Supplies the default rendering parts through the RenderFactory methods: a BlendRenderDelegate
 * for drawing, a TweenSwipePolicy as the motion tweener and a FloatTweenSwipePolicy as the swipe
 * tweener, each call building a new instance.
 */
package app.render.factory;

import app.render.factory2.RenderFactory;
import app.render.policy.FloatTweenSwipePolicy;
import app.render.policy.TweenSwipePolicy;
import app.render.view.BlendRenderDelegate;

import com.beltevik.sdk.common.rendering.RenderDelegate;

import lansator.viewer.input.MotionTweener;
import lansator.viewer.input.SwipeTweener;

public class DefaultRendererFactory implements RenderFactory {
    @Override
    public RenderDelegate generateDelegate() {
        return new BlendRenderDelegate();
    }

    @Override
    public MotionTweener generateMotionPolicy() {
        return new TweenSwipePolicy();
    }

    @Override
    public SwipeTweener generateSwipePolicy() {
        return new FloatTweenSwipePolicy();
    }
}
