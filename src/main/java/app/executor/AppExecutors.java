/*
 * Lazily creates one shared pair of executors: a single-thread executor for background work, and
 * an executor that posts each task to the Android main thread through MainThreadHandler. The
 * static accessors diskIO and mainThread both go through getInstance, so every caller shares the
 * same threads.
 */
package app.executor;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Global executors: a single background thread and the main thread.
 */
public class AppExecutors {

    public final Executor diskExecutor;
    public final Executor mainExecutor;

    // For Singleton instantiation
    public static volatile AppExecutors instance;

    public AppExecutors() {
        // Tasks submitted here run one at a time, in submission order.
        diskExecutor = Executors.newSingleThreadExecutor();
        mainExecutor = new MainThreadExecutor();

    }

    public static Executor diskIO() {
        return getInstance().diskExecutor;
    }

    public static Executor mainThread() {
        return getInstance().mainExecutor;
    }

    public static AppExecutors getInstance() {
        if (instance == null) {
            synchronized (AppExecutors.class) {
                if (instance == null) {
                    instance = new AppExecutors();
                }
            }
        }
        return instance;
    }

    public static class MainThreadExecutor implements Executor {
        public Handler handler = new MainThreadHandler();

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
