/*
 * Creates a thread for each given runnable, always named ConnectionProcessor.
 */
package app.analytics.upload;

import java.util.concurrent.ThreadFactory;

public class ConnectionThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "ConnectionProcessor");
    }
}
