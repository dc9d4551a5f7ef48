/*
 * Marker interface, with no methods, for preview callback types.
 */
package app.camera.preview.listener;

public interface PreviewCallback {
}
