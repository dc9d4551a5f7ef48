package app.request.options;

import android.graphics.drawable.Drawable;

import androidx.core.util.Pools;

import app.common.Priority;
import app.common.RequestListener;
import app.encode.JobRegistry;
import app.model2.LansatorRecord;
import app.render.tags.target.TargetMarker;
import app.render.tags.target.callback.TargetCallback;
import app.request.engine.LansatorRequest;
import app.telemetry.ViewerContext;
import app.wallpaper.loader.LansatorLoader;

import com.beltevik.lansator.AppController;
import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.viewer.LansatorException;

import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;

/**
 * One load of a model into a target: the model (an item id, an item, or a local capture)
 * is turned into an item, its files are fetched through {@link LansatorRequest} on the job
 * registry's workers, and the loaded data is handed to the target on the main thread.
 */
public class RequestEntry<R> implements TargetMarker {

  public static final Pools.Pool<RequestEntry> pool = new Pools.SynchronizedPool<>(150);

  public ViewerContext context;
  public Object model;
  public BaseRequestOptions<?> requestOptions;
  public int overrideHeight;
  public int overrideWidth;
  public Priority priority;
  public TargetCallback target;
  public RequestListener listener;
  public JobRegistry jobRegistry;
  public volatile RequestStatus status;
  public Future<?> job;

  public boolean isRunning() {
    return status == RequestStatus.RUNNING || status == RequestStatus.WAITING_FOR_SIZE;
  }

  public void begin() {
    if (isRunning()) {
      return;
    }
    status = RequestStatus.RUNNING;
    target.setLoadingDrawable(requestOptions.getPlaceholder());
    job = jobRegistry.submit(new Runnable() {
      @Override
      public void run() {
        load();
      }
    });
  }

  /** Worker side: fetches the files and posts the result, unless the request was stopped. */
  public void load() {
    final Object loadModel = model;
    try {
      final FyuseData data = fetch(loadModel);
      jobRegistry.post(new Runnable() {
        @Override
        public void run() {
          onResourceReady(loadModel, data);
        }
      });
    } catch (final Exception e) {
      jobRegistry.post(new Runnable() {
        @Override
        public void run() {
          onLoadFailed(loadModel, e);
        }
      });
    }
  }

  public FyuseData fetch(Object model) throws Exception {
    if (model instanceof File) {
      // a local capture: processed, opened and decoded by the local loader
      return new LansatorLoader().loadLansator(context, (File) model);
    }
    LansatorDescriptor descriptor;
    if (model instanceof LansatorDescriptor) {
      descriptor = (LansatorDescriptor) model;
    } else if (model != null) {
      descriptor = getDetails(model.toString());
    } else {
      throw new LansatorException("No model to load");
    }
    return new LansatorRequest(context, descriptor, null).load();
  }

  /** The item of the given id, as the details call of the API returns it. */
  public static LansatorDescriptor getDetails(String id) throws Exception {
    String url = AppController.apiUrl("https://www.app.example/api/1.4/data/details/" + id + "?access_token="
        + (AppController.userProfile.token == null ? "" : AppController.userProfile.token));
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          body.write(buffer, 0, n);
        }
      }
      JSONObject json = new JSONObject(body.toString("UTF-8"));
      if (json.optInt("success") != 1) {
        throw new IOException("No details for " + id + ": " + json.optString("msg"));
      }
      return new LansatorRecord(json);
    } finally {
      connection.disconnect();
    }
  }

  public void onResourceReady(Object loadModel, FyuseData data) {
    if (status != RequestStatus.RUNNING || loadModel != model) {
      return;
    }
    status = RequestStatus.COMPLETE;
    job = null;
    if (listener == null || !listener.onResourceReady(loadModel)) {
      target.setResource(data);
    }
  }

  public void onLoadFailed(Object loadModel, Exception e) {
    if (status != RequestStatus.RUNNING || loadModel != model) {
      return;
    }
    status = RequestStatus.FAILED;
    job = null;
    LansatorException error = e instanceof LansatorException ? (LansatorException) e
        : new LansatorException("Failed to load " + loadModel, e);
    if (listener == null || !listener.onLoadFailed(error, loadModel)) {
      Drawable errorDrawable = requestOptions.getErrorPlaceholder();
      target.setErrorDrawable(errorDrawable != null ? errorDrawable : requestOptions.getPlaceholder());
    }
  }

  /** Stops the load; the target keeps what it shows. */
  public void pause() {
    if (job != null) {
      job.cancel(false);
      job = null;
    }
    status = RequestStatus.PAUSED;
  }

  /** Stops the load and empties the target. */
  public void clear() {
    if (status == RequestStatus.CLEARED) {
      return;
    }
    if (job != null) {
      job.cancel(false);
      job = null;
    }
    status = RequestStatus.CLEARED;
    if (target != null) {
      target.setDrawable(requestOptions.getPlaceholder());
    }
  }
}
