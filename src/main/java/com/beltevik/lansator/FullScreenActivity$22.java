package com.beltevik.lansator;

import android.app.AlertDialog;

import com.beltevik.lansator.Viewer.MeshFragment;
import com.beltevik.lansator.util.LocalLansatorMeshHelper;

import java.io.File;

class FullScreenActivity$22 implements LocalLansatorMeshHelper.LocalLansatorHelperListener {
    final FullScreenActivity activity;

    /**
     * Success and already-processed both load the viewer from the lansator directory joined with the
     * id; only success hides the mesh fragment first.
     */
    public void onSuccess(String id) {
        activity.hideMeshFragment();
        activity.initializeLansatorViewer(IOHelper.getLansatorDirectory() + File.separator + id, null);
    }

    public MeshFragment startProcessing() {
        activity.showMeshFragment();
        return activity.meshFragment;
    }

    public void alreadyProcessed(String id) {
        activity.initializeLansatorViewer(IOHelper.getLansatorDirectory() + File.separator + id, null);
    }

    public void onProgress(int percent) {
        if (percent % 1 == 0 || percent == 1) {
            activity.hideProgressIndicator();
        }
    }

    public void onFinish() {
    }

    public void onError(AlertDialog dlg) {
    }

    /**
     * A deleted lansator removes the current entry from fullscreen.
     */
    public void onDeleted() {
        activity.deleteCurrentLansator();
    }

    FullScreenActivity$22(FullScreenActivity activity) {
        this.activity = activity;
    }
}
