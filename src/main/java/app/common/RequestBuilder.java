/*
 * Gathers a model, listener and options, then on into wraps them in a RequestEntry bound to a
 * target, registers the target and request with the RequestManager's trackers, and begins the
 * request or queues it while the tracker is paused. Options start as the context's shared
 * defaults. setCacheable copies them before the first change, and clone gives each copy its own
 * options. into refuses a builder whose modelSet flag was never set.
 */
package app.common;

import app.encode.JobRegistry;
import app.lansator.control.LansatorBaseView;
import app.render.marker.RenderMarker;
import app.render.tags.target.callback.TargetCallback;
import app.render.tags.target.callback.ViewTarget;
import app.render.util.RenderUtils;
import app.request.options.RequestEntry;
import app.request.options.BaseRequestOptions;
import app.request.options.RequestStatus;
import app.telemetry.ViewerContext;
import app.telemetry.connectivity.RequestTracker;

import com.beltevik.sdk.viewer.internal.request.RequestOptions;

import java.util.Objects;

/**
 * Builds a load request for a model and starts it on a target.
 */
@SuppressWarnings("unused")
public class RequestBuilder implements Cloneable {

  public final ViewerContext context;
  public final RequestManager requestManager;
  /**
   * defaultOptions is the context's shared instance, and currentOptions is compared with it by
   * reference to tell whether a private copy already exists.
   */
  public final BaseRequestOptions<?> defaultOptions;

  /**
   * modelSet is tracked apart from model, so a null model still counts as loaded; into checks
   * only the flag.
   */
  public Object model;
  public boolean modelSet;

  public RequestListener listener;
  public BaseRequestOptions<?> currentOptions;

  public RequestBuilder(ViewerContext context, RequestManager requestManager){
    this.requestManager = requestManager;
    Objects.requireNonNull(context);
    this.context = context;
    this.defaultOptions = context.requestOptions;
    // Both fields start as the same object, so the first change made through setCacheable has to
    // clone before applying.
    this.currentOptions = defaultOptions;
  }

  @Deprecated
  public RequestBuilder setCacheable(boolean cacheable) {
    RequestOptions requestOptions = new RequestOptions().setCacheable(cacheable);
    Objects.requireNonNull(requestOptions);
    // The shared default options are copied before they are changed.
    currentOptions = ((defaultOptions == currentOptions) ? currentOptions.clone() : currentOptions).apply(requestOptions);
    return this;
  }

  @Override
  public  Object clone() throws CloneNotSupportedException {
    try {
      RequestBuilder clone = (RequestBuilder) super.clone();
      // super.clone is shallow, so the options are cloned too; otherwise the clone's options would
      // differ from defaultOptions by reference only, and a later setCacheable on either builder
      // would change both.
      clone.currentOptions = currentOptions.clone();
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
  public  <Y extends TargetCallback> Y into(Y target) {

    RenderUtils.assertMainThread();
    Objects.requireNonNull(target);
    if (!modelSet) {
      throw new IllegalArgumentException(
              "You must call #load() before calling #into()");
    }
    // A target that still holds a marker from an earlier into has that request cleared through
    // track before the new request is attached.
    if( target.getMarker() != null) {
      requestManager.track(target);
    }

    BaseRequestOptions<?> options = currentOptions;
    options.lock();
    Priority priority = options.getPriority();

    int overrideHeight = options.getOverrideHeight();
    int overrideWidth = options.getOverrideWidth();

    JobRegistry jobRegistry = context.imageLoader;
    options.lock();

    // Entries are taken from a pool, and a null acquire means none is free, so a new one is made;
    // each field set below overwrites what a pooled entry held before.
    RequestEntry request = RequestEntry.pool.acquire();
    if (request == null) {
      request = new RequestEntry<>();
    }
    request.context = context;
    request.model = model;
    request.requestOptions = options;
    request.overrideHeight = overrideHeight;
    request.overrideWidth = overrideWidth;
    request.priority = priority;
    request.target = target;
    request.listener = listener ;
    request.jobRegistry = jobRegistry;

    request.status = RequestStatus.PENDING;

    // The marker is set before tracking, so a later into or clearRequest on the same target finds
    // this request.
    target.setMarker(request);
    RequestManager requestManager = this.requestManager;
    requestManager.targetTracker.targets.add(target);
    RequestTracker requestTracker = requestManager.requestTracker;
    requestTracker.requests.add(request);
    // While paused, the request goes to pendingRequests instead of being begun, and resumeRequests
    // begins it later.
    if (!requestTracker.paused) {
      request.begin();
    } else {
      requestTracker.pendingRequests.add(request);
    }

    return target;
  }

  /**
   * Set the target the resource will be loaded into.
   *
   * @param view The view the resource will be loaded into
   * @return The target that wraps the view.
   */
  public RenderMarker intoView(LansatorBaseView view){
    Objects.requireNonNull(view);
    ViewTarget target = new ViewTarget(view);
    // into returns its own argument, so the ViewTarget is returned here as a RenderMarker.
    into(target);
    return target;
  }

}
