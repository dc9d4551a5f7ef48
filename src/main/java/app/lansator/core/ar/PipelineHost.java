/*
 * Exposes a frame processor, a pending count and a listener setter.
 */
package app.lansator.core.ar;

public interface PipelineHost {

    void setListener(FrameListener listener);

    ArFrameProcessor getProcessor();
    int getPendingCount();
}
