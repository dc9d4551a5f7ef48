/*
 * LRU cache whose sizes are counted in kB and which decides the fate of every image it removes.
 * LruCache calls entryRemoved on eviction, explicit removal and replacement by put; recycleEntry
 * then moves the image to the owner's reusable set or closes it. Each move also evicts a few stale
 * reusable entries.
 */
package app.cache.image;

import androidx.collection.LruCache;

import app.util.AppUtils;

import java.util.Iterator;

public class ImageLruCache extends LruCache<String, CacheableImage> {

        public final ImageCache owner;

        /**
         * @param maxSize maximum sum of the entry sizes in kB
         */
        public ImageLruCache(ImageCache owner, int maxSize) {
            super(maxSize);
            this.owner = owner;
        }

        @Override
        public void entryRemoved(boolean evicted, String key, CacheableImage oldValue, CacheableImage newValue) {
            recycleEntry(evicted, oldValue);
        }

        @Override
        public int sizeOf(String key, CacheableImage value) {
            // Integer division, so images smaller than 1024 bytes count as 0 kB.
            return value.getSize() / 1024;
        }

        public void recycleEntry(boolean evicted, CacheableImage oldValue) {
            if (oldValue.getSize() == 0) {
                AppUtils.logWarning("ImageCache", "oops, removing cache entry with 0 size");
            }
            // While the owner is clearing, every removed image is closed.
            if (!owner.trimming) {
                // e.g. LRU at 70000 kB plus 50000 kB reusable is 120000, below 153600, so the
                // image is kept for reuse.
                if (size() + owner.reusableSizeKb < owner.maxReusableKb) {
                    synchronized (owner.reusableEntries) {
                        owner.reusableEntries.add(owner.new CacheEntry(oldValue));
                        owner.reusableSizeKb += oldValue.getSize() / 1024;
                        // Evict stale entries
                        evictOldest(2);
                    }
                } else {
                    oldValue.close();
                    synchronized (owner.reusableEntries) {
                        // Evict stale entries
                        evictOldest(5);
                    }
                }
            } else {
                oldValue.close();
            }
        }

        /**
         * Callers must hold the reusableEntries lock, since iterating a synchronized set is not
         * locked by itself. The scan follows hash order, not age; it removes entries whose image
         * was collected, is invalid or was unused for at least 60000 ms, and stops after count
         * removals.
         */
        public final void evictOldest(int count) {
            int evicted = 0;
            Iterator<ImageCache.CacheEntry> iterator = owner.reusableEntries.iterator();
            long currentTime = System.currentTimeMillis();
            while(iterator.hasNext()) {
                ImageCache.CacheEntry entry = iterator.next();
                CacheableImage image = entry.reference.get();
                boolean remove = (image == null || (currentTime - image.getLastUsed()) >= 60000 || !image.isValid());
                if (remove) {
                    // sizeBytes is in bytes, hence the division.
                    owner.reusableSizeKb -= entry.sizeBytes / 1024;
                    if (image != null) {
                        image.close();
                    }
                    iterator.remove();
                    ++evicted;
                }
                if (evicted >= count) {
                    break;
                }
            }
        }
    }
