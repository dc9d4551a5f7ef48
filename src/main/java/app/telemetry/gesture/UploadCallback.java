/*
 * Maps upload outcomes onto its SessionManager. onSuccess resends the stored sessions if a batch
 * was pending, and otherwise clears storage. onFailure drops the pending batch if there is one,
 * and otherwise clears storage.
 */
package app.telemetry.gesture;

public class UploadCallback {
    public final SessionManager manager;

    public UploadCallback(SessionManager manager) {
        this.manager = manager;
    }

    public void onSuccess() {
        if (manager.pendingBuilder == null) {
            manager.reset();
        } else {
            manager.clearPending();
            this.manager.resendPending();
        }
    }

    public void onFailure() {
        if (manager.pendingBuilder != null) {
            manager.clearPending();
        } else {
            manager.reset();
        }
    }
}
