/*
 * Tracks started, stopped and destroyed state and forwards each change to registered callbacks; a
 * callback added later is immediately told the current state, so it never misses the latest event.
 */
package com.beltevik.sdk.viewer.manager;

import app.render.util.RenderUtils;
import app.render.lifecycle.LifecycleCallbacks;
import app.render.lifecycle.LifecycleListener;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A lifecycle that reports all lifecycle events it receives to any attached listeners.
 */
public class ActivityFragmentLifecycle implements LifecycleListener {

  /**
   * Backed by a WeakHashMap, so the set does not keep callbacks reachable; one that is otherwise
   * unreferenced can drop out without removeListener.
   */
  public final Set<LifecycleCallbacks> listeners = Collections
      .newSetFromMap(new WeakHashMap<LifecycleCallbacks, Boolean>());
  public boolean stopped;
  public boolean destroyed;

  @Override
  public void addListener(LifecycleCallbacks listener) {
    listeners.add(listener);

    // Destroyed takes precedence over stopped, and since onStart never clears destroyed, callbacks
    // added after onDestroy always get onRelease.
    if (destroyed) {
      listener.onRelease();
    } else if (stopped) {
      listener.onStop();
    } else {
      listener.onStart();
    }
  }

  @Override
  public void removeListener(LifecycleCallbacks listener) {
    listeners.remove(listener);
  }

  public void onStart() {
    stopped = false;
    for (LifecycleCallbacks lifecycleListener : RenderUtils.toList(listeners)) {
      lifecycleListener.onStart();
    }
  }

  public void onStop() {
    stopped = true;
    for (LifecycleCallbacks lifecycleListener : RenderUtils.toList(listeners)) {
      lifecycleListener.onStop();
    }
  }

  public void onDestroy() {
    destroyed = true;
    for (LifecycleCallbacks lifecycleListener : RenderUtils.toList(listeners)) {
      lifecycleListener.onRelease();
    }
  }
}
