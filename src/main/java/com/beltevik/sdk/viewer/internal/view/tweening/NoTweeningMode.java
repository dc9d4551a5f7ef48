/*
 * Supplies the renderer with a render delegate, a frame-based motion policy and a swipe policy
 * without tweening, creating new instances on every call.
 */
package com.beltevik.sdk.viewer.internal.view.tweening;

import app.render.view.SimpleRenderDelegate;
import app.render.policy.FrameSwipePolicy;
import app.render.policy.NoTweenSwipePolicy;
import app.render.factory2.RenderFactory;
import lansator.viewer.input.MotionTweener;
import lansator.viewer.input.SwipeTweener;

import com.beltevik.sdk.common.rendering.RenderDelegate;

public class NoTweeningMode implements RenderFactory {

  /**
   * Passed to each SimpleRenderDelegate this factory creates; defaults to true.
   */
  public boolean enabled = true;

  public NoTweeningMode() {
  }

  public NoTweeningMode(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public RenderDelegate generateDelegate() {
    return new SimpleRenderDelegate(enabled);
  }

  @Override
  public MotionTweener generateMotionPolicy() {
    return new FrameSwipePolicy();
  }

  @Override
  public SwipeTweener generateSwipePolicy() {
    return new NoTweenSwipePolicy();
  }
}
