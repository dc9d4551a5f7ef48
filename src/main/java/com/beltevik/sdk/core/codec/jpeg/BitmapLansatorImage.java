/*
 * Wraps an Android Bitmap as a cacheable image with a reference count, a recycled flag and an
 * optional fixed hash. A cache can use it to check whether the image may be reused for a size and
 * format, upload it to a GL texture, and later close or reset it. Most accessors lock on the
 * instance and return zero or null once the image is recycled. asReusable raises the count and
 * retain lowers it. close recycles the bitmap only when the count is zero or below, and finalize
 * recycles whatever bitmap remains.
 */
package com.beltevik.sdk.core.codec.jpeg;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import app.cache.image.CacheableImage;
import app.cache.image.PixelFormat;
import app.gl2.Texture;

import app.util.AppUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class BitmapLansatorImage implements CacheableImage<Bitmap, Bitmap> {
        public Bitmap bitmap;
        public boolean recycled = false;
        public boolean hashOverridden = false;
        public int overrideHash = 0;
        /**
         * Raised by asReusable and lowered by retain; fitsSize and close treat a value of zero or
         * less as having no users.
         */
        public AtomicInteger refCount = new AtomicInteger(0);
        /**
         * Creation or reset time in milliseconds, reported as is by getLastUsed.
         */
        public long timestamp = 0L;

        public synchronized void loadTexture(Texture texture) {
            // A recycled image uploads nothing, so the texture keeps whatever it held before.
            if(recycled)
                return;

            texture.bind(0);
            final Bitmap bitmap = this.bitmap;
            texture.bind(0);
            final int width = bitmap.getWidth();
            final int height = bitmap.getWidth();
            texture.applyParameters();
            // Uploads the bitmap into mip level 0 of the texture's target with border 0, so the
            // caller must be on a thread with a current GL context.
            GLUtils.texImage2D(texture.target, 0, bitmap, 0);
        }

        public BitmapLansatorImage(Bitmap img) {
            if(img == null)
                throw new IllegalArgumentException("Image is null");

            this.bitmap = img;
            timestamp = System.currentTimeMillis();
        }

        @Override
        public BitmapLansatorImage retain() {
            // The result is only logged when it drops below zero; the count is not clamped back.
            final int usage = refCount.decrementAndGet();

            if(usage < 0)
                AppUtils.logError("BMFYImg", "Got negative reference count");

            return this;
        }

        @Override
        public void setInUse(boolean inUse) {
        }

        @Override
        public boolean fitsSize(int width, int height, PixelFormat format) {
            synchronized (this) {
                if(recycled)
                    return false;

                final int bpp;

                switch(format) {
                    case RGB565:
                        bpp = 2;
                        break;
                    case RGBA8888:
                        bpp = 4;
                        break;
                    // Formats other than RGB565 and RGBA8888 never fit.
                    default:
                        return false;
                }

                // Needed bytes are compared with the bitmap's allocation: 100 x 100 in RGB565
                // needs 100*100*2 = 20000 bytes, so it fits when getSize() is at least 20000 and
                // no user holds it.
                final int requiredSize = width * height * bpp;
                return (refCount.get() <= 0) && (requiredSize <= getSize());
            }
        }

        @Override
        public boolean supportsType(Class type) {
            return type == Bitmap.class;
        }

        public Bitmap getBitmap() {
            synchronized (this) {
                if(recycled)
                    return null;

                return bitmap;
            }
        }

        @Override
        public int getWidth() {
            synchronized (this) {
                if(recycled)
                    return 0;
                else
                    return bitmap.getWidth();
            }
        }

        @Override
        public int getHeight() {
            synchronized (this) {
                if(recycled)
                    return 0;
                else
                    return bitmap.getHeight();
            }
        }

        @Override
        public BitmapLansatorImage asReusable() {
            // While the count stays above zero, fitsSize rejects this image and close keeps the
            // bitmap alive.
            refCount.incrementAndGet();
            return this;
        }

        @Override
        public void close() {
            synchronized (this) {
                if(!recycled) {
                    final int usage = refCount.get();

                    if(usage < 0)
                        AppUtils.logError("BMFYImg", "Closing BMLansatorImage with usage " + usage);

                    // The flag is set even when users remain, so the accessors start returning
                    // null or zero; the bitmap itself is recycled here only when the count is zero
                    // or below, otherwise finalize recycles it.
                    recycled = true;

                    if(usage <= 0) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
            }
        }

        @Override
        public ImageFormat getFormat() {
            // Reports RGBA whatever config the wrapped bitmap has.
            return ImageFormat.RGBA;
        }

        @Override
        public int getSize() {
            // Uses the allocation size, which for a reused bitmap can be larger than its current
            // pixel data, so fitsSize compares against capacity.
            synchronized (this) {
                if(recycled)
                    return 0;
                else
                    return bitmap.getAllocationByteCount();
            }
        }

        @Override
        public long getLastUsed() {
            return timestamp;
        }

        /**
         * Sets a fixed hash code that is returned instead of the default one.
         */
        public void setOverrideHash(int hash) {
            // Used by hashCode until reset clears the flag.
            this.overrideHash = hash;
            hashOverridden = true;
        }

        @Override
        public boolean equals(Object obj) {
            // Identity comparison, so two wrappers of one bitmap are unequal even if their
            // overridden hashes match.
            return super.equals(obj);
        }

        /**
         * Resets this instance to wrap the given bitmap so it may be reused.
         */
        public synchronized void reset(Bitmap bitmap) {
            // Clears the recycled flag, the hash override and the count so the wrapper behaves
            // like a fresh one around the given bitmap.
            this.recycled = false;
            hashOverridden = false;
            refCount.set(0);
            this.bitmap = bitmap;
            timestamp = System.currentTimeMillis();
        }

        @Override
        public synchronized boolean isValid() {
            // Valid means not recycled and wrapping a mutable bitmap.
            return recycled ? false : bitmap.isMutable();
        }

        /**
         * Gets the inner image only if it hasn't been recycled
         */
        public synchronized Bitmap getBitmapIfOpen() {
            return recycled ? null : bitmap;
        }

        @Override
        public void finalize() throws Throwable {
            final int usage = refCount.get();

            // Pending users are only logged; the bitmap is recycled regardless.
            if(usage > 0)
                AppUtils.logError("BMFYImg", "Finalizing BMLansatorImage with " + usage + " references still pending");

            if(bitmap != null)
                bitmap.recycle();

            bitmap = null;
            super.finalize();
        }

        @Override
        public int hashCode() {
            return hashOverridden ? overrideHash : super.hashCode();
        }
    }
