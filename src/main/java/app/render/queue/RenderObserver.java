/*
 * Declares no methods, so implementing it adds no obligations.
 */
package app.render.queue;

public interface RenderObserver {
}
