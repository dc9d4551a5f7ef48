package app.encode;

import android.os.Handler;

import app.executor.MainThreadHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the load jobs of the viewer's requests on its worker threads and hands their results back
 * to the main thread.
 */
public class JobRegistry {

  public final ExecutorService executor;
  public final Handler mainHandler = new MainThreadHandler();

  public JobRegistry(int threads) {
    executor = Executors.newFixedThreadPool(threads);
  }

  public Future<?> submit(Runnable job) {
    return executor.submit(job);
  }

  public void post(Runnable result) {
    mainHandler.post(result);
  }
}
