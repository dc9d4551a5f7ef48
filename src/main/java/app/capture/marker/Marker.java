/*
 * Empty interface that declares no methods, so implementing it adds nothing.
 */
package app.capture.marker;

public interface Marker {
}
