/*
 * Resends the sessions the writer has stored, and logs any exception instead of letting it reach
 * the executor.
 */
package app.telemetry.gesture;

import app.util.AppUtils;

public class AnalyticsUploadTask implements Runnable {
    public final GestureAnalytics owner;

    public AnalyticsUploadTask(GestureAnalytics owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.getWriter().resendPending();
        } catch (Exception ex) {
            AppUtils.logException("GestureAnalytics", ex.getMessage(), ex);
        }
    }
}
