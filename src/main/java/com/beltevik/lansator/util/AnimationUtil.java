package com.beltevik.lansator.util;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import app.util.ViewUtils;

/**
 * Utilities for various animations.
 */
public class AnimationUtil {

	/*
	 * Shrinks and enlarges a view around its center.
	 */
	public static void shrink(View  el){
		// Scales width to 95% and height to 90% around the view's center. Fill-after keeps the
		// shrunken size once the 500 ms run ends.
		ScaleAnimation shrinkAnim = new ScaleAnimation(1f, 0.95f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		shrinkAnim.setDuration(500);
		shrinkAnim.setFillAfter(true);
		el.setAnimation(shrinkAnim);
		shrinkAnim.start();
	}
	public static void grow(View el){
		// Exact inverse of shrink's scale factors, so calling it after shrink returns the view to
		// full size without a jump.
		ScaleAnimation growAnim = new ScaleAnimation(0.95f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		growAnim.setDuration(500);
		growAnim.setFillAfter(true);
		el.setAnimation(growAnim);
		growAnim.start();
	}
	/*
	 * Blinks text by animating its color from the given color to transparent.
	 */
	public static ObjectAnimator blinkText(TextView textToBlink, int color){
		ObjectAnimator animator = ObjectAnimator.ofInt(textToBlink, "textColor", color, 0);
		animator.setDuration(500); // blink animation duration : 500ms
		// ArgbEvaluator interpolates each color channel separately. Plain int interpolation
		// between the packed color and 0 would pass through unrelated colors.
		animator.setEvaluator(new ArgbEvaluator());
		// Repeats until cancelled, and the returned animator is the only handle to stop it.
		animator.setRepeatCount(Animation.INFINITE);
		animator.start();
		return animator;
	}
	/*
	 * Blinks text by animating its color from the theme's primary text color to transparent and back.
	 */
	public static ObjectAnimator blinkText(TextView textToBlink){
		ObjectAnimator animator = ObjectAnimator.ofInt(textToBlink, "textColor",
				ViewUtils.resolveThemeColor(textToBlink.getContext(),android.R.attr.textColorPrimary),
				0);
		animator.setDuration(500); // blink animation duration : 500ms
		animator.setEvaluator(new ArgbEvaluator());
		animator.setRepeatCount(Animation.INFINITE);
		// REVERSE fades back up to the primary color on alternate cycles. The colored overload
		// above jumps back to full color instead.
		animator.setRepeatMode(ObjectAnimator.REVERSE);
		animator.start();
		return animator;
	}

}
