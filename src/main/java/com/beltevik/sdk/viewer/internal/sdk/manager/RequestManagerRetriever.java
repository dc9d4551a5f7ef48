/*
 * Hands out request managers from one shared instance: a single fragment retriever serves every
 * fragment, activity and resource type, and one application-wide manager is built lazily on the
 * application lifecycle. The constructor links the fragment retriever back to this object.
 * Messages posted to the handler run on the main thread and are passed to the fragment retriever's
 * handlePendingMessage.
 */
package com.beltevik.sdk.viewer.internal.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.common.LansatorLoaderFactory;
import app.common.RequestManager;
import app.render.lifecycle.LifecycleListener;
import app.render.tags.types.TagMarker;
import app.request.fragment.FragmentRequestManagerRetriever;

import com.beltevik.sdk.viewer.manager.ActivityFragmentLifecycle;

/**
 * Hands out the request managers: one per fragment or activity (through its
 * {@link FragmentRequestManagerRetriever}) and one for the whole application.
 */
public class RequestManagerRetriever implements Handler.Callback {

  public static final RequestManagerRetriever instance = new RequestManagerRetriever();

  public final FragmentRequestManagerRetriever fragmentRetriever = new FragmentRequestManagerRetriever();
  /** The application's lifecycle: started for as long as the process lives. */
  public final ActivityFragmentLifecycle lifecycle = new ActivityFragmentLifecycle();
  public final TagMarker treeNode = new TagMarker() { };
  public final Handler handler = new Handler(Looper.getMainLooper(), this);
  public volatile RequestManager applicationManager;

  public RequestManagerRetriever() {
    // Gives the fragment retriever its reference back to this object before instance is published.
    fragmentRetriever.retriever = this;
  }

  public static FragmentRequestManagerRetriever getNoOpInstance() {
    return instance.fragmentRetriever;
  }

  public <T> T getRetriever(Class<T> type) {
    // Class.cast throws ClassCastException when the fragment retriever is not of the requested
    // type.
    return type.cast(fragmentRetriever);
  }

  /** The retriever of the managers that load the given resource type. */
  public FragmentRequestManagerRetriever ofType(Class<?> resourceClass) {
    // The argument is not read, so every resource type gets the same retriever.
    return fragmentRetriever;
  }

  public static boolean isActivityAlive(Activity activity) {
    return !activity.isDestroyed() && !activity.isFinishing();
  }

  public RequestManager getApplicationManager(Context context) {
    // Double-checked locking: the volatile field makes the built manager visible to other threads,
    // and the second check inside the lock stops two racing callers from each building a manager.
    if (applicationManager == null) {
      synchronized (this) {
        if (applicationManager == null) {
          applicationManager = new RequestManager(LansatorLoaderFactory.get(context), lifecycle, treeNode);
        }
      }
    }
    return applicationManager;
  }

  public LifecycleListener getLifecycle() {
    return lifecycle;
  }

  public TagMarker getTreeNode() {
    return treeNode;
  }

  public Handler getHandler() {
    return handler;
  }

  @Override
  public boolean handleMessage(Message message) {
    // The boolean returned tells Handler whether the message was consumed.
    return fragmentRetriever.handlePendingMessage(message);
  }
}
