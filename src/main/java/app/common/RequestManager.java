package app.common;

import android.os.Handler;

import app.executor.MainThreadHandler;
import app.render.lifecycle.LifecycleCallbacks;
import app.render.lifecycle.LifecycleListener;
import app.render.marker.RenderMarker;
import app.render.tags.target.TargetMarker;
import app.render.tags.target.callback.TargetCallback;
import app.render.tags.types.TagMarker;
import app.render.util.RenderUtils;
import app.request.options.RequestEntry;
import app.request.options.RequestStatus;
import app.telemetry.connectivity.ConnectivityMonitor;
import app.telemetry.connectivity.RequestTracker;
import app.telemetry.connectivity.TargetTracker;
import app.util.AppUtils;

import com.beltevik.sdk.viewer.manager.ConnectivityMonitorFactory;

/**
 * Tracks the targets and requests of one lifecycle, pausing, resuming and clearing them together.
 */
public class RequestManager implements LifecycleCallbacks {

  public final LansatorLoaderFactory config;
  public final RequestTracker requestTracker;
  public final TargetTracker targetTracker = new TargetTracker();
  public final LifecycleListener lifecycle;
  public final Handler handler;
  /**
   * Posted from the constructor when it runs off the main thread; onRelease removes it if it is
   * still queued.
   */
  public final Runnable updateRunnable = new Runnable() {
    @Override
    public void run() {
      lifecycle.addListener(RequestManager.this);
    }
  };
  public final ConnectivityMonitor connectivityMonitor;

  public RequestManager(
      LansatorLoaderFactory config, LifecycleListener lifecycle, TagMarker treeNode) {
    RequestTracker requestTracker = new RequestTracker();
    ConnectivityMonitorFactory factory = config.connectivityMonitorFactory;
    handler = new MainThreadHandler();
    this.config = config;
    this.lifecycle = lifecycle;
    this.requestTracker = requestTracker;
    connectivityMonitor =
            factory.build(
                            config.viewerContext.getBaseContext(),
                    new NoOpNetworkListener());
    // The lifecycle change is always made on the main thread, either directly or through the
    // handler.
    if (RenderUtils.isNotMainThread()) {
      // Off the main thread the lifecycle is updated through the handler.
      handler.post(updateRunnable);
    } else {
      lifecycle.addListener(this);
    }
    lifecycle.addListener(connectivityMonitor);
    // onRelease undoes this registration.
    config.registerRequestManager(this);
  }

  /**
   * Null is ignored. Off the main thread the call is posted to the handler. On it, a target whose
   * request the tracker cannot clear is handed to config.removeFromManagers.
   */
  public void track(RenderMarker target) {
    if (target == null) {
      return;
    }

    if (target instanceof TargetCallback) {
      final TargetCallback target1 =
              (TargetCallback) target;
      if (RenderUtils.isOnMainThread()) {
        if (!clearRequest(target1)) {
          config.removeFromManagers(target1);
        }
      } else {
        handler.post(
            new Runnable() {
              @Override
              public void run() {
                track(target1);
              }
            });
      }
    } else {
      AppUtils.logWarning("RequestManager", "The provided target is not an instance of the right target class");
    }
  }
  /** Drops the request of a target an item view was bound with. */
  public void clear(RenderMarker target) {
    track(target);
  }

  /**
   * Returns a {@link RequestBuilder} that will load the given model.
   *
   * @param model The object that will be loaded.
   * @return A new {@link RequestBuilder} for the model.
   */
  public RequestBuilder load(Object model) {
    // modelSet is set even for a null model, so into accepts it.
    RequestBuilder builder = new RequestBuilder(config.viewerContext, this);
    builder.model = model;
    builder.modelSet = true;
    return builder;
  }

  public boolean isPaused() {
    RenderUtils.assertMainThread();
    return requestTracker.paused;
  }

  /** Pauses all running requests. */
  public void pauseRequests() {
    RenderUtils.assertMainThread();
    // The flag is set first so that into queues new requests instead of starting them.
    requestTracker.paused = true;



    for (RequestEntry request : RenderUtils.toList(requestTracker.requests)) {
      if (request.isRunning()) {
        request.pause();
        // Marked PAUSED so resumeRequests begins it again, since only COMPLETE, CANCELLED and
        // CLEARED requests are skipped there.
        request.status = RequestStatus.PAUSED;
        requestTracker.pendingRequests.add(request);
      }
    }
  }

  /** Starts all requests that are neither running nor finished. */
  public void resumeRequests() {
    RenderUtils.assertMainThread();
    requestTracker.paused = false;
    for (RequestEntry request : RenderUtils.toList(requestTracker.requests)) {
      // Skip requests that are complete, cancelled or cleared.
      if (request.status == RequestStatus.COMPLETE) {
        continue;
      }
      if (request.status == RequestStatus.CANCELLED || request.status == RequestStatus.CLEARED) {
        continue;
      }
      if (!request.isRunning()) {
        request.begin();
      }
    }

    // Queued requests are also in requests, so the loop above has already begun them and the queue
    // can be emptied.
    requestTracker.pendingRequests.clear();
  }

  /**
   * Returns true when the target had no request or its request was cleared; on false the target
   * keeps its request.
   */
  public boolean clearRequest(TargetCallback<?> target) {
    TargetMarker request = target.getMarker();
    // It's possible that we're being asked to clear a request that has already been cleared by
    // something else. If so, we still return true, but don't attempt to do anything.
    if (request == null) {
      return true;
    }

    if (requestTracker.clearAndRemove(request)) {
      targetTracker.targets.remove(target);
      targetTracker.untrack(target);
      target.setMarker(null);
      return true;
    }

    return false;
  }

  @Override
  public void onRelease() {
  // Every target is cleared before the remaining requests, so no target is left pointing at a
  // cleared entry.
  targetTracker.onRelease();

    for (TargetCallback<?> target : targetTracker.getAll()) {
      track(target);
    }
    targetTracker.targets.clear();

    for (TargetMarker request : RenderUtils.toList(requestTracker.requests)) {
      requestTracker.clearAndRemove(request);
    }
   requestTracker.pendingRequests.clear();

    lifecycle.removeListener(this);
    lifecycle.removeListener(connectivityMonitor);
   handler.removeCallbacks(updateRunnable);

   config.unregisterRequestManager(this);
  }

  @Override
  public void onStart() {
    resumeRequests();
    targetTracker.onStart();
  }

  @Override
  public void onStop() {
    pauseRequests();
    targetTracker.onStop();
  }
  public static class NoOpNetworkListener
      implements ConnectivityMonitor.ConnectivityListener {
    @Override
    public void onConnectivityChanged(boolean isConnected) {}
  }
}
