package org.mtnwrw.pdqimg;

/**
 * Stand-in for org.mtnwrw.pdqimg.CompressionQueueEntry (native PDQ image codec, not served by any
 * registry): one image to compress (PImage) with its size, quality and target buffer. The
 * compressor calls compressionDone when the entry is finished; true hands it back for reuse.
 */
public class CompressionQueueEntry {
    public PDQImage PImage;
    public final int rows;
    public final int columns;
    public final CompressionService.quality quality;
    public final PDQBuffer buffer;

    public CompressionQueueEntry(int rows, int columns, CompressionService.quality quality, PDQBuffer buffer) {
        this.rows = rows;
        this.columns = columns;
        this.quality = quality;
        this.buffer = buffer;
    }

    public boolean compressionDone(boolean completed) {
        return true;
    }
}
