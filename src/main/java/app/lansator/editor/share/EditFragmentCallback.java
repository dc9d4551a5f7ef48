package app.lansator.editor.share;

import app.feed2.AppLog;
import app.viewer.edit.LansatorEditTask;

import com.beltevik.sdk.viewer.LansatorException;

import java.io.File;

/**
 * The edit screen's side of a LansatorEditTask: fragment is the one whose panels get the
 * loaded filters and whose controls are unlocked when a save ends.
 */
public class EditFragmentCallback implements LansatorEditTask.EditCallback {
    public final EnhanceShareFragment fragment;

    public EditFragmentCallback(EnhanceShareFragment fragment) {
        this.fragment = fragment;
    }

    public void onFailure(LansatorException e, File file) {
        AppLog.logFailure(EnhanceShareFragment.TAG, "Edit failed.");
    }
}
