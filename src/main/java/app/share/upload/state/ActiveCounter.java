/*
 * While enabled, acquire raises and release lowers a synchronized count, calling notifyAll when it
 * reaches zero; both return enabled.
 */
package app.share.upload.state;

public class ActiveCounter {
    public boolean enabled = true;
    private int count = 0;

    public synchronized boolean release() {
        if (enabled && --count == 0) {
            notifyAll();
        }
        return enabled;
    }

    public synchronized boolean acquire() {
        if (enabled && ++count == 0) {
            notifyAll();
        }
        return enabled;
    }
}
