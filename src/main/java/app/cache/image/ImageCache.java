/*
 * Keeps decoded images in two tiers: a size-bounded LRU cache keyed by string, and a set of
 * soft-referenced reusable images. Images leave the LRU cache through ImageLruCache.recycleEntry,
 * which either parks them in reusableEntries or closes them, and findReusable takes matching
 * images back out. reusableSizeKb tracks the reusable set in kB and is changed under the
 * reusableEntries lock. A background thread wakes every 5 seconds and clears both tiers once
 * neither put nor clear has run for 3 minutes.
 */
package app.cache.image;

import androidx.collection.LruCache;

import app.util.AppUtils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ImageCache {

    /**
     * 80 * 1024 = 81920 kB for the LRU cache, and 153600 kB as the limit that LRU size plus
     * reusable size must stay below.
     */
    public static final ImageCache DEFAULT = new ImageCache(80 * 1024, 150 * 1024);

    public class CacheEntry {

        /**
         * The byte size is captured at construction, so the entry can still be subtracted from
         * reusableSizeKb after its soft reference has been cleared; a null image gives 0.
         */
        public int sizeBytes = 0;
        public SoftReference<CacheableImage> reference;

        public CacheEntry(CacheableImage entry) {
            if (entry != null) {
                reference = new SoftReference<>(entry);
                sizeBytes = entry.getSize();
            } else {
                reference = new SoftReference<>(null);
            }
        }
    }

    public int maxReusableKb = 0;
    public int reusableSizeKb = 0;
    public long lastAccessTime = 0;
    public boolean trimming = false;

    /**
     * The thread holds the cache only weakly, so it does not keep the cache reachable; once the
     * cache is collected the loop returns.
     */
    public Thread cleanerThread = newCleanerThread(new WeakReference<>(this));

    private static Thread newCleanerThread(final WeakReference<ImageCache> cacheRef) {
        return new Thread() {
        @Override
        public void run() {
            this.setName("ImageCache Brutus");
            try {
                while (!isInterrupted()) {
                    synchronized (this) {
                        // wait needs the thread's own monitor, taken by the synchronized block; it
                        // returns after 5000 ms or on notify.
                        wait(5000);
                    }
                    ImageCache cache = cacheRef.get();
                    if (cache == null) {
                        return;
                    }
                    // 3 * 60 * 1000 = 180000 ms without a put or clear triggers a full clear.
                    if (System.currentTimeMillis() - cache.lastAccessTime > 3 * 60 * 1000) {
                        cache.clear();
                    }
                }
            } catch (InterruptedException e) {
            }
        }
        };
    }

    public LruCache<String, CacheableImage> lruCache;
    public final Set<CacheEntry> reusableEntries = Collections.synchronizedSet(new HashSet<CacheEntry>());


    /**
     * Create a cache with the given max size in kB and the given max size in kB for reusable images.
     */
    public ImageCache(int size, int reuseSize) {
        AppUtils.logDebug("ImageCache", "Image cache size: "+size+" kB");
        lruCache = new ImageLruCache(this, size);
        maxReusableKb = reuseSize;
        cleanerThread.start();
    }

    /**
     * Drops everything from the cache and closes all reusable images.
     */
    public void clear() {
        trimming = true;
        // Setting trimming first makes recycleEntry close each removed image instead of moving it
        // to the reusable set; a target size of -1 evicts every entry.
        lruCache.trimToSize(-1);
        trimming = false;
        // Resetting the access time keeps the cleaner thread from clearing again for another 3
        // minutes.
        lastAccessTime = System.currentTimeMillis();
        synchronized (reusableEntries) {
            // clear all references
            for (CacheEntry entry : reusableEntries) {
                CacheableImage item = entry.reference.get();
                if (item != null) {
                    item.close();
                }
            }
            reusableEntries.clear();
            reusableSizeKb = 0;
        }
    }

    public int putCount = 0;

    /**
     * Takes a reusable image that fits the requested size, format and type out of the reusable set,
     * or returns null if there is none.
     */
    public CacheableImage findReusable(int imageWidthRequested, int imageHeightRequested, PixelFormat pixelFormatRequested, Class imageType) {
        CacheableImage image = null;
        // The empty check runs without the lock, so an entry added concurrently may be missed on
        // this call.
        if (reusableEntries == null || reusableEntries.isEmpty()) {
            return image;
        }
        synchronized (reusableEntries) {
            for (Iterator<CacheEntry> iterator = reusableEntries.iterator(); iterator.hasNext(); ) {
                CacheEntry next = iterator.next();
                CacheableImage candidate = next.reference.get();
                // Collected or invalid images are dropped while scanning; sizes are subtracted in
                // whole kB, so a 3000-byte image subtracts 2 and anything under 1024 bytes
                // subtracts 0.
                if (candidate == null || !candidate.isValid()) {
                    // remove entry
                    reusableSizeKb -= next.sizeBytes / 1024;
                    iterator.remove();
                } else if (candidate.fitsSize(imageWidthRequested, imageHeightRequested, pixelFormatRequested) && candidate.supportsType(imageType)) {
                    // The first fitting image is removed from the set before it is returned, so it
                    // cannot be handed out twice.
                    iterator.remove();
                    reusableSizeKb -= candidate.getSize() / 1024;
                    return candidate;
                }
            }
        }
        return image;
    }

    public void put(String key, CacheableImage bmp) {
        lastAccessTime = System.currentTimeMillis();
        // A null image is not stored but still counts as a put and refreshes the access time.
        if (bmp != null) lruCache.put(key, bmp);
        ++putCount;

        // putCount runs from 1 to 20 and falls back to 0 on the 21st call.
        if (putCount > 20) {
            putCount = 0;
        }
    }

    @Override
    public void finalize() throws Throwable {
        if (cleanerThread != null) {
            // Stops the cleaner thread early; otherwise it ends on its next wake-up after the weak
            // reference is cleared.
            cleanerThread.interrupt();
        }
    }

}
