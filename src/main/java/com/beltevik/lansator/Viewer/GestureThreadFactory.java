/*
 * Creates each thread of the shared gesture pool, all under the same name, GestureManager.
 */
package com.beltevik.lansator.Viewer;

import java.util.concurrent.ThreadFactory;

final class GestureThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "GestureManager");
    }
}
