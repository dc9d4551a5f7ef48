/*
 * Declares no methods, so implementing it adds only this type.
 */
package app.render.marker;

public interface RenderMarker {
}
