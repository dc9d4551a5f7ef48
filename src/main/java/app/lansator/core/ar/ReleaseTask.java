/*
 * GL command task that releases its owner's pipeline; shutdown hands it to the process queue.
 */
package app.lansator.core.ar;

import app.gl.GlCommandThread;

public class ReleaseTask implements GlCommandThread.GlCommandTask {
    public final ArFrameProcessor owner;

    public ReleaseTask(ArFrameProcessor owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        owner.pipeline.release();
    }
}
