/*
 * Runnable posted to the main thread by notifyAeState that passes the AE lock flag to the owner's
 * cameraCallback, if one is still set.
 */
package app.camera.capture;

public class AeStateNotifier implements Runnable {
    public final boolean locked;
    public final CameraConfHandler owner;

    public AeStateNotifier(CameraConfHandler owner, boolean state) {
        this.owner = owner;
        this.locked = state;
    }

    @Override
    public void run() {
        if (owner.cameraCallback != null) {
            owner.cameraCallback.notifyExposureLock(locked);
        }
    }
}
