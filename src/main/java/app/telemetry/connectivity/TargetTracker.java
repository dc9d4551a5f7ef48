/*
 * Forwards onStart, onStop and onRelease to every target in the set at the time of the call,
 * through getAll. untrack drops a target so it hears no later events.
 */
package app.telemetry.connectivity;

import app.render.lifecycle.LifecycleCallbacks;
import app.render.tags.target.callback.TargetCallback;
import app.render.util.RenderUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The targets of one RequestManager; passes the lifecycle events on to them.
 */
public class TargetTracker implements LifecycleCallbacks {

  /**
   * Keys are held weakly, so a target that is no longer strongly reachable elsewhere drops out
   * without untrack being called.
   */
  public final Set<TargetCallback<?>> targets = Collections.newSetFromMap(new WeakHashMap<TargetCallback<?>, Boolean>());

  public void untrack(TargetCallback<?> target) {
    targets.remove(target);
  }

  public List<TargetCallback<?>> getAll() {
    return RenderUtils.toList(targets);
  }

  @Override
  public void onStart() {
    for (TargetCallback<?> target : getAll()) {
      target.onStart();
    }
  }

  @Override
  public void onStop() {
    for (TargetCallback<?> target : getAll()) {
      target.onStop();
    }
  }

  @Override
  public void onRelease() {
    for (TargetCallback<?> target : getAll()) {
      target.onRelease();
    }
  }
}
