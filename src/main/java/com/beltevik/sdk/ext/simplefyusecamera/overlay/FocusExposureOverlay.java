/*
 * Shows a focus and exposure marker at a touch point and then fades it out. createView inflates
 * the marker container, finds the camera preview in the parent and applies any drawables set
 * beforehand. showFocusAt does nothing until createView has filled focusContainer and
 * exposureView. Each call shows or hides the exposure icon, moves the container so it is centred
 * on the point and runs a one second fade to full transparency.
 */
package com.beltevik.sdk.ext.simplefyusecamera.overlay;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.camera.internal.LayoutRes;
import app.camera.internal.ViewIds;
import app.camera.internal.overlay.BaseOverlay;
import app.camera.internal.overlay.FocusOverlay;

/**
 * Provides an overlay to indicate change in focus/exposure.
 */
public class FocusExposureOverlay extends BaseOverlay implements FocusOverlay{

    public View focusContainer;
    public ImageView focusView;
    public ImageView exposureView;
    public View previewView;
    /**
     * Optional custom icons. They take effect only if assigned before createView.
     */
    public Drawable focusDrawable;
    public Drawable exposureDrawable;

    @Override
    public void showFocusAt(float x, float y, boolean isAutoExposure, boolean isAutoFocus) {
        if(exposureView != null && focusContainer != null) {
            if(isAutoExposure) {
                exposureView.setVisibility(View.VISIBLE);
            } else {
                exposureView.setVisibility(View.GONE);
            }
            ViewGroup.MarginLayoutParams layoutParams = null;
            // The new params must match the type of the container's parent: a FrameLayout parent
            // gets FrameLayout params, and any other parent gets RelativeLayout params.
            if(focusContainer.getParent() instanceof FrameLayout) {
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }else {
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            int leftMargin = 0;
            // Offsets the point when the preview and the overlay's parent differ in width. A 1200
            // px preview in a 1080 px parent gives a leftMargin of 60, and a narrower preview
            // gives a negative value that shifts the marker right. Without a preview or parent it
            // stays 0.
            if(previewView != null && rootView.getParent() != null) {
                int totalWidth = ((ViewGroup)rootView.getParent()).getWidth();
                int previewWidth = previewView.getWidth();
                leftMargin = (int) ((previewWidth -totalWidth)/2);
            }
            // Centres the container on the touch. With x 500, a container 100 px wide and
            // leftMargin 60, the left margin is 390. With y 400 and height 80, the top margin is
            // 360.
            layoutParams.setMargins((int) (x- (focusContainer.getWidth()/2f) - leftMargin), (int) (y- (focusContainer.getHeight())/2), 0, 0);
            focusContainer.setLayoutParams(layoutParams);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
            alphaAnimation.setDuration(1000);
            // Holds the container at zero alpha after the fade, so the marker stays hidden until
            // the next call.
            alphaAnimation.setFillAfter(true);
            // Cancels a fade still running from an earlier touch, so the new fade starts fully
            // opaque.
            focusContainer.clearAnimation();
            focusContainer.startAnimation(alphaAnimation);
        }
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup parent, boolean attachToRoot) {
        // focusContainer and rootView refer to the same view.
        focusContainer = rootView = layoutInflater.inflate(LayoutRes.lansator_camera_focus_overlay, parent, attachToRoot)
                .findViewById(ViewIds.lansator_camera_focus_container);
        // Looked up in parent, so the preview must already be in that hierarchy. If it is not,
        // previewView is null and no horizontal offset is applied.
        previewView = parent.findViewById(ViewIds.simple_lansator_camera_camera_preview);
        focusView = (ImageView) focusContainer.findViewById(ViewIds.lansator_camera_focus);
        exposureView = (ImageView) focusContainer.findViewById(ViewIds.lansator_camera_exposure);
        if(focusDrawable != null) {
            focusView.setImageDrawable(focusDrawable);
        }
        if(exposureDrawable != null) {
            exposureView.setImageDrawable(exposureDrawable);
        }
        return rootView;
    }
}
