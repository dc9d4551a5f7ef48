package app.common;

import android.content.Context;

import app.encode.JobRegistry;
import app.render.tags.target.callback.TargetCallback;
import app.telemetry.ViewerContext;
import app.telemetry.connectivity.ConnectivityMonitor;

import com.beltevik.sdk.viewer.internal.request.RequestOptions;
import com.beltevik.sdk.viewer.internal.sdk.manager.RequestManagerRetriever;
import com.beltevik.sdk.viewer.manager.ConnectivityMonitorFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The viewer's load engine, one per process: the context its requests run in (options, job
 * registry) and the request managers made on it.
 */
public class LansatorLoaderFactory {

  public static final int LOAD_THREADS = 4;

  public static volatile LansatorLoaderFactory instance;

  public final ViewerContext viewerContext;
  public final ConnectivityMonitorFactory connectivityMonitorFactory = new ConnectivityMonitorFactory() {
    @Override
    public ConnectivityMonitor build(Context context, ConnectivityMonitor.ConnectivityListener listener) {
      return new ConnectivityMonitor(context, listener);
    }
  };
  public final List<RequestManager> managers = new ArrayList<>();

  public LansatorLoaderFactory(Context context) {
    viewerContext = new ViewerContext(context, this, new RequestOptions(), new JobRegistry(LOAD_THREADS));
  }

  public static LansatorLoaderFactory get(Context context) {
    if (instance == null) {
      synchronized (LansatorLoaderFactory.class) {
        if (instance == null) {
          instance = new LansatorLoaderFactory(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  /**
   * The request manager of the activity the context belongs to, so its loads pause and stop with
   * it; for any other context the one that lives as long as the application.
   */
  public static RequestManager create(Context context) {
    RequestManager manager = RequestManagerRetriever.getNoOpInstance().get(context);
    return manager != null ? manager : RequestManagerRetriever.instance.getApplicationManager(context);
  }

  public void registerRequestManager(RequestManager requestManager) {
    synchronized (managers) {
      if (managers.contains(requestManager)) {
        throw new IllegalStateException("Cannot register already registered manager");
      }
      managers.add(requestManager);
    }
  }

  public void unregisterRequestManager(RequestManager requestManager) {
    synchronized (managers) {
      if (!managers.contains(requestManager)) {
        throw new IllegalStateException("Cannot unregister not yet registered manager");
      }
      managers.remove(requestManager);
    }
  }

  /** Clears the target's request in whichever manager tracks it; false when none does. */
  public boolean removeFromManagers(TargetCallback<?> target) {
    synchronized (managers) {
      for (RequestManager requestManager : managers) {
        if (requestManager.clearRequest(target)) {
          return true;
        }
      }
    }
    return false;
  }
}
