package com.beltevik.lansator;

import android.os.Handler;

import app.util.AppUtils;

import java.util.concurrent.Executor;

/**
 * Executor that posts all its jobs to the thread of the given handler.
 */
public class HandlerThreadExecutor implements Executor {
    private final Handler handler_;

    public HandlerThreadExecutor(final Handler handler) {
        // A null handler is rejected here rather than on the first execute.
        AppUtils.assertTrue(handler != null);
        handler_ = handler;
    }

    @Override
    public void execute(Runnable command) {
        // Always queued on the handler's looper, so the command never runs inline, even when
        // called from that thread.
        handler_.post(command);
    }
}
