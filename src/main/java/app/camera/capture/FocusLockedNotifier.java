/*
 * Runnable posted to the main thread by notifyAfState; it forwards the focus-lock flag with a
 * matching status text to the owner's cameraCallback, doing nothing if that callback has been
 * cleared.
 */
package app.camera.capture;

public class FocusLockedNotifier implements Runnable {
    public final boolean focusLocked;
    public final CameraConfHandler owner;

    public FocusLockedNotifier(CameraConfHandler owner, boolean state) {
        this.owner = owner;
        this.focusLocked = state;
    }

    @Override
    public void run() {
        if (owner.cameraCallback != null) {
            String errorMessage = "";
            if (focusLocked) {
                errorMessage = "Focus locked";
            } else {
                errorMessage = "Focus not yet locked";
            }
            owner.cameraCallback.notifyFocus(focusLocked, errorMessage);
        }
    }
}
