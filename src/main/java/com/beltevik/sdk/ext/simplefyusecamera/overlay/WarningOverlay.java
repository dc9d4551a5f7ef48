/*
 * Inflates a warning layout and exposes its text view to callers, along with a handler created at
 * construction.
 */
package com.beltevik.sdk.ext.simplefyusecamera.overlay;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.camera.internal.LayoutRes;
import app.camera.internal.ViewIds;
import app.executor.MainThreadHandler;
import app.camera.internal.overlay.BaseOverlay;
import app.camera.internal.overlay.WarningOverlayContract;

/**
 * Overlay showing a warning text.
 */
public class WarningOverlay extends BaseOverlay implements WarningOverlayContract {

    public TextView warningText;

    public Handler handler;

    public WarningOverlay() {
        // Created in the constructor, so the handler exists before createView runs and can be used
        // without it.
        handler = new MainThreadHandler();
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup parent, boolean b) {
        rootView = layoutInflater.inflate(LayoutRes.lansator_camera_warning_overlay, parent, b);
        // The warning view replaces rootView. Since that view is the TextView itself, warningText
        // and rootView are the same object, and the cast fails if that view is not a TextView.
        rootView = rootView.findViewById(ViewIds.lansator_camera_warning);
        warningText = (TextView) rootView;
        return rootView;
    }

}
