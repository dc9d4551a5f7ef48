/*
 * Wraps a PDQ flow image as a reference-counted cache entry whose float flow data sits in a
 * PDQBuffer taken from flowToFloat. retain raises the count and asReusable lowers it. fitsSize
 * offers the entry for reuse only when the count is zero or below, the format is FLOW and the
 * dimensions match; reset then reloads it with a new image. close frees resources at once only
 * when no references remain, and finalize frees whatever is left.
 */
package app.image.flow;

import app.cache.image.CacheableImage;
import app.cache.image.PixelFormat;

import app.util.AppUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.mtnwrw.pdqimg.PDQBuffer;
import org.mtnwrw.pdqimg.PDQImage;

/**
 * Wrapper around PDQ flow image
 */
public class FlowLansatorImage implements CacheableImage<PDQImage, FloatBuffer> {
    public PDQImage image;
    public PDQBuffer pdqBuffer;
    public ByteBuffer buffer;
    /**
     * Counts outstanding users; a value below zero means more releases than retains, which
     * decrementRefCount and close log as errors.
     */
    public AtomicInteger refCount;
    public int width;
    public int height;
    public boolean closed = false;
    /**
     * When set, hashCode returns fixedHash instead of the identity hash; reset clears it.
     */
    public boolean useFixedHash = false;
    public int fixedHash = 0;

    /**
     * Wall-clock milliseconds of the last construction or reset, reported by getLastUsed.
     */
    public long timestamp = 0L;
    public String storedId;

    public FlowLansatorImage(PDQImage image) {
        this.refCount = new AtomicInteger(0);
        if (image != null) {
            this.width = image.getWidth();
            this.height = image.getHeight();
            this.image = image;
            this.pdqBuffer = image.flowToFloat();
            this.timestamp = System.currentTimeMillis();
        } else {
            throw new IllegalArgumentException("Image is null");
        }
    }

    @Override
    public CacheableImage retain() {
        this.refCount.incrementAndGet();
        return this;
    }

    @Override
    public CacheableImage asReusable() {
        // Drops one reference taken by retain; once the count falls to zero, fitsSize can match
        // the entry again.
        this.decrementRefCount();
        return this;
    }

    public FlowLansatorImage decrementRefCount() {
        int count = this.refCount.decrementAndGet();
        if (count < 0) {
            AppUtils.logError("FlowLansatorImage", "Error, reference count in FlowLansatorImage reached " + count);
        }
        return this;
    }

    /**
     * Resets state and dimensions for the given image.
     */
    public synchronized void reset(PDQImage image) {
        this.closed = false;
        this.useFixedHash = false;
        this.refCount.set(0);
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.image = image;
        // The previous float buffer is released before a new one is taken from the new image, so
        // both are not held at once.
        if (this.pdqBuffer != null) {
            this.pdqBuffer.release();
        }
        this.pdqBuffer = image.flowToFloat();
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public void setInUse(boolean inUse) {
        // NA
    }

    @Override
    public synchronized boolean fitsSize(int width, int height, PixelFormat format) {
        if (closed) return false;
        if (format != PixelFormat.FLOW) return false;
        final boolean widthAndHeightFit = image.getWidth() == width && image.getHeight() == height;
        // For example, a 640x480 FLOW request matches only an open 640x480 entry that nobody has
        // retained.
        return refCount.get() <= 0 && widthAndHeightFit;
    }

    @Override
    public boolean supportsType(Class type) {
        return type == FlowLansatorImage.class;
    }

    @Override
    public synchronized int getWidth() {
        if (closed) return 0;
        if (pdqBuffer == null) return 0;
        return this.width;
    }

    @Override
    public synchronized int getHeight() {
        if (closed) return 0;
        if (pdqBuffer == null) return 0;
        return this.height;
    }

    @Override
    public synchronized int getSize() {
        if (closed) return 0;
        if (this.pdqBuffer == null && this.buffer == null) return 0;
        // Adds the byte capacity of the float buffer, the optional ByteBuffer and the image's own
        // size; any PDQBufferError while reading them makes the whole result 0.
        int size = 0;
        try {
            if (this.pdqBuffer != null) {
                size += this.pdqBuffer.getBuffer().capacity();
            }
            if (this.buffer != null) {
                size += this.buffer.capacity();
            }
            if (image != null) {
                size += image.getSize();
            }
        } catch (PDQBuffer.PDQBufferError pdqBufferError) {
            size = 0;
        }
        return size;
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            int usage = this.refCount.get();
            if (usage < 0) {
                AppUtils.logError("FlowLansatorImage", "Closing FlowLansatorImage with usage " + usage);
            }
            closed = true;
            // If references are still outstanding, the entry is only marked closed, and its
            // buffers and image are left for finalize to free.
            if (usage <= 0) {
                if (pdqBuffer != null) {
                    pdqBuffer.release();
                }
                this.pdqBuffer = null;
                this.buffer = null;
                this.image.close();
                this.image = null;
            }
        }
    }

    @Override
    public ImageFormat getFormat() {
        return ImageFormat.FLOW;
    }

    @Override
    public long getLastUsed() {
        return this.timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        if (this.useFixedHash) {
            return this.fixedHash;
        }
        return super.hashCode();
    }

    @Override
    public synchronized boolean isValid() {
        return !closed;
    }

    @Override
    public void finalize() throws Throwable {
        // Runs when the object is collected: it warns if references remain, then frees whatever
        // close skipped or deferred.
        int usage = this.refCount.get();
        if (usage > 0) {
            AppUtils.logWarning("FlowLansatorImage", "Finalizing FlowLansatorImage with " + usage + " references still pending: " + this);
            AppUtils.logWarning("FlowLansatorImage", "This will not break things, but should not happen either.");
            if (this.storedId != null) {
                AppUtils.logWarning("FlowLansatorImage", "Stored ID: " + this.storedId);
            }
        }
        if (pdqBuffer != null) {
            pdqBuffer.release();
            pdqBuffer = null;
        }
        if (image != null) {
            this.image.close();
            this.image = null;
        }
        super.finalize();
    }

    public synchronized PDQImage getImage() {
        // Returns null once closed, even when the image is still held because references were
        // outstanding at close.
        if (closed) return null;
        return this.image;
    }
}
