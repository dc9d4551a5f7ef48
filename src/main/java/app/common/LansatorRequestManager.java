package app.common;

import app.render.lifecycle.LifecycleListener;
import app.render.marker.RenderMarker;
import app.render.tags.types.TagMarker;

/**
 * The request manager list items load through: clear() drops the request a holder made before
 * the holder is bound again.
 */
public class LansatorRequestManager extends RequestManager {

  public LansatorRequestManager(LansatorLoaderFactory config, LifecycleListener lifecycle, TagMarker treeNode) {
    super(config, lifecycle, treeNode);
  }

  public void clear(RenderMarker target) {
    track(target);
  }
}
