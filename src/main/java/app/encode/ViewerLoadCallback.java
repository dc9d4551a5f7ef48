/*
 * Reports the end of a lansator load back to its LoaderTask. It clears the loading flag and, on
 * error, stores a LansatorException built from the message. It then posts the task to
 * LoaderTask.HANDLER with code 5 for success or 6 for error.
 */
package app.encode;

import app.common.Listeners;
import com.beltevik.sdk.viewer.LansatorException;

/**
 * Callback for the loading of a lansator
 */
public class ViewerLoadCallback implements Listeners.Listener {
    public final LoaderTask loader;

    public ViewerLoadCallback(LoaderTask lansatorViewer) {
        this.loader = lansatorViewer;
    }

    @Override
    public void onSuccess() {
        // The flag is cleared before posting, so the handler sees loading as false.
        this.loader.loading = false;
        LoaderTask.HANDLER.obtainMessage(5, this.loader).sendToTarget();
    }

    @Override
    public void onError(String error) {
        this.loader.loading = false;
        this.loader.error = new LansatorException(error);
        LoaderTask.HANDLER.obtainMessage(6, this.loader).sendToTarget();
    }
}
