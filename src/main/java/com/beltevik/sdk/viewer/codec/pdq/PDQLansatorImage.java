/*
 * Wraps a PDQImage as an entry in the image cache, with a reference count, a released flag and a
 * creation time. retain and asReusable raise and lower the count. fitsSize offers an image for
 * reuse only while that count is at or below zero, and close frees the image only in that state.
 * obtain asks ImageCache.DEFAULT for a matching reusable wrapper and hands it, along with its
 * still-open image, to the loader. Static atomic counters track live images across all instances
 * and how often a circulation message is built. The synchronized accessors read released and image
 * under the instance lock and return 0 or null once released.
 */
package com.beltevik.sdk.viewer.codec.pdq;

import android.opengl.GLES30;

import app.gl2.Texture;
import app.cache.image.CacheFile;
import app.cache.image.CacheableImage;
import app.cache.image.ImageCache;
import app.cache.image.ImageLoader;
import app.cache.image.PixelFormat;

import app.util.AppUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.mtnwrw.pdqimg.PDQImage;

public class PDQLansatorImage implements CacheableImage<PDQImage, PDQImage> {
    /**
     * Set to null by close and finalize, and replaced by setImage.
     */
    public PDQImage image;
    public boolean released = false;
    /**
     * Tells hashCode whether to use hash or fall back to the identity hash.
     */
    public boolean hashSet = false;
    public int hash = 0;

    /**
     * Does nothing; usage is tracked through referenceCount instead.
     */
    @Override
    public void setInUse(boolean inUse) {
    }

    public PDQLansatorImage(PDQImage image) {
        if (image == null) throw new IllegalArgumentException("Image is null");
        if (image.getSize() == 0) throw new IllegalArgumentException("Image size is 0");
        this.image = image;
        // Each successful construction adds one to the process-wide live count; close and finalize
        // take it back.
        int thisManyImagesAreAlive = liveImageCount.incrementAndGet();
        creationTime = System.currentTimeMillis();

        // logCounter is shared with setImage and close; once it passes 50 it is reset to 0.
        if (logCounter.incrementAndGet() > 50) {
            String info = "PDQ images in circulation: " + thisManyImagesAreAlive;
            logCounter.set(0);
        }
    }

    public static final AtomicInteger liveImageCount = new AtomicInteger(0);
    public static final AtomicInteger logCounter = new AtomicInteger(0);

    /**
     * Net count of retain calls minus asReusable calls; it can go negative, and both close and
     * asReusable log an error when it does.
     */
    public AtomicInteger referenceCount = new AtomicInteger(0);
    public long creationTime = 0;

    /**
     * Clearing released lets a closed wrapper hold a new image again. Worked cases: replacing A
     * with B closes A and leaves the live count unchanged; going from null to B adds one; going
     * from A to null closes A and subtracts one.
     */
    public void setImage(PDQImage newImage) {
        released = false;
        hashSet = false;
        referenceCount.set(0);

        // The new image is stored when it differs from the current one; any old image is closed.
        if (image != newImage) {
            if (image != null) {
                image.close();
            } else if (newImage != null) {
                liveImageCount.incrementAndGet();
            }
            image = newImage;
        }
        if (newImage == null) {
            liveImageCount.decrementAndGet();
        }
        creationTime = System.currentTimeMillis();

        if (logCounter.incrementAndGet() > 50) {
            String info = "PDQ images in circulation: " + liveImageCount.get();
            logCounter.set(0);
        }
    }

    public static PDQLansatorImage obtain(ImageLoader<PDQImage, PDQLansatorImage> loader, CacheFile file, int width, int height, PixelFormat format) {

        ImageCache cache = ImageCache.DEFAULT;
        // findReusable may return null, and getImageIfOpen returns null for a released wrapper, so
        // the loader can receive null for either argument.
        PDQLansatorImage target = (PDQLansatorImage) cache.findReusable(width, height, format, PDQImage.class);
        PDQImage existing = (target != null) ? target.getImageIfOpen() : null;
        target = (PDQLansatorImage) loader.load(file, target, existing, width, height);
        return target;
    }

    @Override
    public synchronized boolean fitsSize(int width, int height, PixelFormat format) {
        // A released wrapper or a non-PDQ format never fits, and a retained image is never offered
        // for reuse.
        if (released) return false;
        if (format != PixelFormat.PDQ) return false;

        boolean simpleCheck = image.getWidth() == width && image.getHeight() == height;
        return (referenceCount.get() <= 0) && simpleCheck;
    }

    @Override
    public boolean supportsType(Class type) {
        // This is an exact class match, so subclasses of PDQImage are rejected.
        return type == PDQImage.class;
    }

    @Override
    public synchronized int getHeight() {
        // Returns 0 instead of touching the closed image.
        if (released) return 0;
        return image.getHeight();
    }

    @Override
    public synchronized int getWidth() {
        if (released) return 0;
        return image.getWidth();
    }

    @Override
    public ImageFormat getFormat() {
        return CacheableImage.ImageFormat.YUV;
    }

    public synchronized void uploadToTextures(Texture y, Texture uv) {
        if (released) return;

        // The chroma texture is half size, so both sides must be even: 640x480 gives a 320x240
        // chroma texture, while a width of 641 throws because 641 & 1 is 1.
        if ((image.getWidth() & 1) != 0 || (image.getHeight() & 1) != 0)
            throw new RuntimeException("Odd image sizes are not supported in the YUV shader");

        // The luma plane is uploaded at full resolution with one byte per texel.
        y.upload(image.getPlanes()[0].getBuffer(), image.getWidth(), image.getHeight(), GLES30.GL_LUMINANCE, GLES30.GL_LUMINANCE, GLES30.GL_UNSIGNED_BYTE);

        // NV21 (format 17) takes its chroma from the third plane, other formats from the second.
        uv.upload((image.getFormat() == android.graphics.ImageFormat.NV21 ? image.getPlanes()[2] : image.getPlanes()[1]).getBuffer(),
                image.getWidth() / 2,
                image.getHeight() / 2,
                GLES30.GL_LUMINANCE_ALPHA,
                GLES30.GL_LUMINANCE_ALPHA,
                GLES30.GL_UNSIGNED_BYTE);
    }

    @Override
    public synchronized int getSize() {
        if (released) return 0;
        return image.getSize();
    }

    /**
     * Returns this so the call can be chained.
     */
    public CacheableImage<PDQImage, PDQImage> setStoredId(String id) {
        this.storedId = id;
        return this;
    }

    public synchronized PDQImage getImage() {
        if (released) return null;
        return image;
    }

    /**
     * Applies the same released check as getImage, and obtain uses it for the reuse path.
     */
    public synchronized PDQImage getImageIfOpen() {
        if (released) return null;
        return image;
    }

    @Override
    public boolean equals(Object o) {
        // Equality stays identity-based; a custom hash from setHash stays consistent with it,
        // because equal objects are the same object.
        return super.equals(o);
    }

    public String storedId;

    /**
     * Returns the id set with {@link #setStoredId(String)}, or null if none was set.
     */
    public String getStoredId() {
        return storedId;
    }

    @Override
    public long getLastUsed() {
        // creationTime changes only in the constructor and setImage, so this reports the last load
        // time rather than the last access.
        return creationTime;
    }

    @Override
    public synchronized void close() {
        if (released) return;
        // A negative count is logged, but closing still proceeds. A positive count skips closing
        // entirely: after one retain, close returns early, and only after the matching asReusable
        // brings the count to 0 does close release the image.
        int refs = referenceCount.get();
        if (refs < 0) {
            String errorInfo = "Closing PDQLansatorImage with usage " + refs;
            AppUtils.logError("PDQLansatorImage", errorInfo);
        }
        if (refs > 0) {
            String info = "Not closing PDQ image with usage count " + refs;
            return;
        }

        released = true;
        image.close();
        image = null;
        int thisManyImagesAreAlive = liveImageCount.decrementAndGet();
        // The circulation message is also built whenever fewer than two images remain alive.
        if (logCounter.incrementAndGet() > 50 || thisManyImagesAreAlive < 2) {
            String info = "PDQ images in circulation: " + thisManyImagesAreAlive;
            logCounter.set(0);
        }
    }

    @Override
    public PDQLansatorImage asReusable() {
        // The count is decremented even below zero; the error is logged and this is still
        // returned.
        int count = referenceCount.decrementAndGet();
        if (count < 0) {
            String errorInfo = "Error, reference count in PDQLansatorImage reached " + count
                    + " id: " + getStoredId();
            AppUtils.logError("PDQLansatorImage", errorInfo);
        }
        return this;
    }

    @Override
    public PDQLansatorImage retain() {
        int count = referenceCount.incrementAndGet();
        return this;
    }

    public void setHash(int hash) {
        this.hash = hash;
        hashSet = true;
    }

    @Override
    public int hashCode() {
        // The identity hash is used until setHash has been called.
        if (hashSet) return hash;
        else return super.hashCode();
    }

    @Override
    public synchronized boolean isValid() {
        return !released;
    }

    @Override
    public void finalize() throws Throwable {
        // Warns when references are still held, then closes any image that is still present.
        // Because close nulls the image, finalizing an already closed wrapper does not lower the
        // live count a second time.
        int referenceCount = this.referenceCount.get();
        if (referenceCount > 0) {
            String info = "Finalizing PDQLansatorImage with " + referenceCount + " references still pending: " + this;
            AppUtils.logWarning("PDQLansatorImage", info);
            AppUtils.logWarning("PDQLansatorImage", "This will not break things, but should not happen either.");

            if (storedId != null) {
                info = "Stored ID: " + storedId;
                AppUtils.logWarning("PDQLansatorImage", info);
            }

        }
        if (image != null) {
            image.close();
            liveImageCount.decrementAndGet();
        }
        image = null;
        super.finalize();
    }
}
