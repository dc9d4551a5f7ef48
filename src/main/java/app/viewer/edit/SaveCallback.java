/*
 * Receives the filtered bitmap from ImageProcessor and saves it, with the task's lansator, through
 * the task's saver to the chosen output file. If the write fails, the error is logged and, when
 * the task has a callback, reported to the edit fragment against the source file. In either case
 * SetFlagTask is then posted to the UI thread.
 */
package app.viewer.edit;

import android.graphics.Bitmap;
import android.util.Log;

import app.lansator.editor.share.EditFragmentCallback;
import app.lansator.editor.share.SetFlagTask;
import app.render.process.ImageProcessor;

import com.beltevik.sdk.viewer.LansatorException;

import java.io.File;
import java.io.IOException;

public class SaveCallback implements ImageProcessor.ProcessCallback {

    public final LansatorEditTask editor;
    public final File file;

    public SaveCallback(LansatorEditTask editor, File file) {
        this.editor = editor;
        this.file = file;
    }

    @Override
    public void onResult(Bitmap filteredImage) {
        try {
            editor.saver.save(file, editor.lansator, filteredImage);
        } catch (IOException e) {
            Log.e("LansatorEditor", "Save filtered Lansator failed.", e);
            if (editor.callback != null) {
                // Only the IOException message is carried over into the LansatorException.
                LansatorException exception = new LansatorException(e.getMessage());
                ((EditFragmentCallback) editor.callback).onFailure(exception, editor.file);
            }
        }

        if (editor.callback != null) {
            EditFragmentCallback fragmentCallback = (EditFragmentCallback) editor.callback;
            // Skipped when the fragment has no activity or the activity is finishing, so nothing
            // is posted to a closing screen.
            if (fragmentCallback.fragment.getActivity() != null && !fragmentCallback.fragment.getActivity().isFinishing()) {
                fragmentCallback.fragment.getActivity().runOnUiThread(new SetFlagTask(fragmentCallback));
            }
        }
    }
}
