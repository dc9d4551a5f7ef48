package app.render.param;

/**
 * Marks the tone filter among the effects written to a lansator.
 */
public interface EmptyMarker {
}
