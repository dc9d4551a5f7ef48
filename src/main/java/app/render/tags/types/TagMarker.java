/*
 * Empty marker interface that declares no methods.
 */
package app.render.tags.types;

public interface TagMarker {}
