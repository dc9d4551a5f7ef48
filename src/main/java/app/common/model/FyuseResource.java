package app.common.model;

/**
 * The resource type a request is retrieved for: the loaded item data
 * ({@link lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData}).
 */
public final class FyuseResource {
}
