package app.lansator.editor.share;

import app.feed2.AppLog;
import app.viewer.edit.LansatorEditTask;

import com.beltevik.sdk.viewer.LansatorException;

import java.io.File;

/**
 * The edit screen's side of a LansatorEditTask: this$0 is the fragment whose panels get the
 * loaded filters and whose controls are unlocked when a save ends.
 */
public class EditFragmentCallback implements LansatorEditTask.EditCallback {
    public final EnhanceShareFragment this$0;

    public EditFragmentCallback(EnhanceShareFragment fragment) {
        this$0 = fragment;
    }

    public void onFailure(LansatorException e, File file) {
        AppLog.logFailure(EnhanceShareFragment.TAG7, "Edit failed.");
    }
}
