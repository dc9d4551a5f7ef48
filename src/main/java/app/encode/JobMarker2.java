/*
 * Empty marker interface with no methods, used only as a type tag.
 */
package app.encode;

public interface JobMarker2 {
}
