/*
 * FrameListener subtype that declares no methods of its own.
 */
package app.lansator.core.ar;

public interface ProcessedFrameListener extends FrameListener {
}
