package app.render.tags.model;

/**
 * Marker interface for tag label models.
 */
public interface TagLabelMarker {
}
