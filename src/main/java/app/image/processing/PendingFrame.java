/*
 * Compression queue entry for one numbered frame that, when compression finishes, updates its
 * owning writer's counters, closes its image and hands itself to the writer's handler as an export
 * job.
 */
package app.image.processing;

import android.os.Handler;
import android.os.Message;

import org.mtnwrw.pdqimg.CompressionQueueEntry;
import org.mtnwrw.pdqimg.CompressionService;
import org.mtnwrw.pdqimg.PDQBuffer;
import org.mtnwrw.pdqimg.PDQImage;

public class PendingFrame extends CompressionQueueEntry {

    public void setImage(PDQImage image) { this.PImage = image; }
    public int frameIndex;
    public PdqFrameWriter owner = null;

    public PendingFrame(int r, int c, CompressionService.quality q, PDQBuffer buffer, int index, PdqFrameWriter owner) {
        super(r, c, q, buffer);
        this.frameIndex = index;
        this.owner = owner;
    }

    @Override
    public boolean compressionDone(boolean completed) {
        // The owner is read once so the whole hand-over uses the same writer.
        PdqFrameWriter _owner = this.owner;
        if (_owner != null) {
            PDQImage image = this.PImage;

            _owner.encodedCount.incrementAndGet();
            _owner.pendingEncodeCount.decrementAndGet();
            // The image reference is cleared before close, so the entry reaches the writer holding
            // no closed image.
            setImage(null);
            if (image != null)
                image.close();

            // hand the frame over to the writer's handler
            Handler writeHandler = _owner.writeHandler;
            Message m = Message.obtain(writeHandler, 1, new ExportJob(_owner, this));
            writeHandler.sendMessage(m);
            return false;
        }

        return true;
    }
}
