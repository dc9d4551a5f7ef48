/*
 * Sortable cache record with a string key, a sorted string-to-long index, a pin flag and a label,
 * plus a file and access time that are not serialized.
 */
package app.model2;

import java.io.File;
import java.util.NavigableMap;
import java.util.TreeMap;

public class CacheEntry implements Comparable  {
    public String key = "";
    public NavigableMap<String, Long> index;
    public boolean pinned;
    public String label = "";
    public transient File file;
    /**
     * The value -1 means never accessed, so such an entry sorts after every non-negative access
     * time.
     */
    public transient long lastAccess = -1;

    public CacheEntry() {
        index = new TreeMap<>();
    }

    // Orders the most recently accessed entries first.
    @Override
    public int compareTo(Object o) {
        return Long.compare(((CacheEntry)o).lastAccess, lastAccess);
    }
}
