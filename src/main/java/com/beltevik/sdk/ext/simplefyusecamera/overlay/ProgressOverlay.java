/*
 * Inflates a progress layout and keeps its root, progress bar and text label in public fields for
 * callers to update. The fields stay null until createView runs.
 */
package com.beltevik.sdk.ext.simplefyusecamera.overlay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.camera.internal.LayoutRes;
import app.camera.internal.ViewIds;
import app.camera.internal.overlay.BaseOverlay;
import app.camera.internal.overlay.ProgressOverlayContract;

/**
 * Overlay showing a progress bar with a text label.
 */
public class ProgressOverlay extends BaseOverlay implements ProgressOverlayContract {

    public ProgressBar progressBar;
    public TextView progressText;
    public boolean active = true;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup parent, boolean b) {
        // rootView is the progress root found inside the inflation result, which is the parent
        // itself when attachToRoot is true.
        rootView = layoutInflater.inflate(LayoutRes.lansator_camera_progress_overlay, parent, b)
                .findViewById(ViewIds.lansator_camera_progress_overlay_root);
        // A missing id leaves the field null, and a view of another type throws ClassCastException
        // here.
        progressBar = (ProgressBar) rootView.findViewById(ViewIds.lansator_camera_progress);
        progressText = (TextView) rootView.findViewById(ViewIds.lansator_camera_progress_text);
        return rootView;
    }
}
