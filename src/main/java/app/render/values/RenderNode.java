/*
 * Base for render nodes that read typed settings from a shared RenderValues map; the builder
 * collects values before a node is made.
 */
package app.render.values;

import app.lansator.core.TypedKey;

import app.render.queue.RenderObserver;

/**
 * rendering node backed by {@link RenderValues}
 */
public abstract class RenderNode implements RenderObserver {
  public RenderValues values;

  public RenderNode(RenderValues values) {
    this.values = values;
  }

  public <T> T lookup(TypedKey<T> key) {
    return values.lookup(key);
  }

  public abstract static class Builder<B extends Builder, P extends RenderNode> {
    public RenderValues values = new RenderValues();
  }
}
