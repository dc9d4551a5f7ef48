package app.telemetry.connectivity;

import app.render.tags.target.TargetMarker;
import app.request.options.RequestEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The requests of one RequestManager: all of them, and those queued while it is paused.
 */
public class RequestTracker {

  public final Set<RequestEntry> requests = Collections.newSetFromMap(new WeakHashMap<RequestEntry, Boolean>());
  public final List<RequestEntry> pendingRequests = new ArrayList<>();
  public boolean paused;

  /** Clears the request and stops tracking it; false when it was not tracked here. */
  public boolean clearAndRemove(TargetMarker request) {
    if (request == null) {
      return true;
    }
    boolean isOwnedByUs = requests.remove(request);
    isOwnedByUs = pendingRequests.remove(request) || isOwnedByUs;
    if (isOwnedByUs) {
      RequestEntry entry = (RequestEntry) request;
      entry.clear();
      RequestEntry.pool.release(entry);
    }
    return isOwnedByUs;
  }
}
