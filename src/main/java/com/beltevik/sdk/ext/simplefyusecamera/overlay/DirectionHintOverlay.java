/*
 * Builds the hint arrows view and prepares two animations for each of its four arrows. createView
 * inflates the layout, keeps the arrows layout as rootView, looks up the four arrow images and
 * creates four 600 ms decelerating slide-in translations plus four animations loaded from
 * resources. When a slide ends, its listener attaches itself to the paired resource animation and
 * starts it on one arrow, so that animation restarts every time it ends. No slide is started here,
 * and every field stays null until createView runs.
 */
package com.beltevik.sdk.ext.simplefyusecamera.overlay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import app.camera.internal.AnimRes;
import app.camera.internal.LayoutRes;
import app.camera.internal.ViewIds;
import app.camera.internal.overlay.BaseOverlay;
import app.camera.internal.overlay.DirectionOverlay;

/**
 * Arrows overlay that provides visual assistance in where to move to start recording lansator.
 */
public class DirectionHintOverlay extends BaseOverlay implements DirectionOverlay {

    /**
     * Filled by createView. A missing id leaves null and fails at setAlpha with a
     * NullPointerException, and a view of another type fails at the cast with a
     * ClassCastException.
     */
    public ImageView arrowRight, arrowLeft, arrowTop, arrowBottom;
    public Animation slideUpAnim;
    public Animation slideDownAnim;
    public Animation slideLeftAnim;
    public Animation slideRightAnim;
    /**
     * Follow-up animations loaded from resources. Each instance is shared and is restarted by the
     * slide listener that stays attached to it.
     */
    public Animation rightLeftAnim, leftRightAnim, downUpAnim, upDownAnim;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup parent, boolean b) {
        // When attachToRoot is true, inflate returns parent, so the search for the arrows layout
        // covers the whole parent. Either way rootView is that inner layout, not the inflated
        // root.
        rootView = layoutInflater.inflate(LayoutRes.lansator_camera_arrows_overlay, parent, b)
                .findViewById(ViewIds.arrowsLayout);
        arrowRight = (ImageView) rootView.findViewById(ViewIds.arrowR);
        arrowLeft = (ImageView) rootView.findViewById(ViewIds.arrowL);
        arrowTop = (ImageView) rootView.findViewById(ViewIds.arrowT);
        arrowBottom = (ImageView) rootView.findViewById(ViewIds.arrowB);

        // Each arrow is drawn at 80% opacity.
        arrowRight.setAlpha(0.8f);
        arrowLeft.setAlpha(0.8f);
        arrowTop.setAlpha(0.8f);
        arrowBottom.setAlpha(0.8f);

        // Start offset as a fraction of the parent's size. On a parent 1000 px wide, the
        // horizontal slides begin 300 px away from the arrow's resting place.
        final float displacement = 0.3f;
        // Starts 30% of the parent's width to the left and moves right to rest, while
        // slideRightAnim mirrors it from the right.
        slideLeftAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -displacement, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideRightAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, displacement, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        // Positive Y points down, so this starts 30% of the parent's height below rest and rises
        // into place, while slideUpAnim drops in from above.
        slideDownAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, displacement, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideUpAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -displacement, Animation.RELATIVE_TO_PARENT, 0.0f);

        slideLeftAnim.setDuration(600);
        slideRightAnim.setDuration(600);
        slideDownAnim.setDuration(600);
        slideUpAnim.setDuration(600);
        slideLeftAnim.setInterpolator(new DecelerateInterpolator());
        slideRightAnim.setInterpolator(new DecelerateInterpolator());
        slideDownAnim.setInterpolator(new DecelerateInterpolator());
        slideUpAnim.setInterpolator(new DecelerateInterpolator());
        // Needs the inflated view's context, which is why loading happens only after inflation.
        rightLeftAnim = AnimationUtils.loadAnimation(rootView.getContext(), AnimRes.lansator_camera_arrow_right_left);
        leftRightAnim = AnimationUtils.loadAnimation(rootView.getContext(), AnimRes.lansator_camera_arrow_left_right);
        downUpAnim = AnimationUtils.loadAnimation(rootView.getContext(), AnimRes.lansator_camera_arrow_down_up);
        upDownAnim = AnimationUtils.loadAnimation(rootView.getContext(), AnimRes.lansator_camera_arrow_up_down);
        slideLeftAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Registering this same listener on the follow-up makes its end call this method
                // again. That restarts rightLeftAnim on arrowRight in an endless loop until the
                // animation is cleared or replaced on that view.
                rightLeftAnim.setAnimationListener(this);
                arrowRight.startAnimation(rightLeftAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        slideRightAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Same chaining as above, looping leftRightAnim on arrowLeft.
                leftRightAnim.setAnimationListener(this);
                arrowLeft.startAnimation(leftRightAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Loops downUpAnim on arrowTop through this listener.
                downUpAnim.setAnimationListener(this);
                arrowTop.startAnimation(downUpAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Loops upDownAnim on arrowBottom through this listener.
                upDownAnim.setAnimationListener(this);
                arrowBottom.startAnimation(upDownAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return rootView;
    }
}
