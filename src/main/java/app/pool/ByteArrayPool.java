/*
 * Recycles byte arrays under a total byte limit, keeping each array in two lists: lruList in
 * insertion order for eviction, and bySize sorted by ascending length for lookup. get hands out
 * the smallest stored array that is long enough, or a new one.
 */
package app.pool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ByteArrayPool {

    public List<byte[]> lruList;

    public List<byte[]> bySize;

    public int currentSize;

    public final int sizeLimit;

    public final static ByteArrayPool DEFAULT = new ByteArrayPool(103669760);

    public ByteArrayPool(int sizeLimit) {
        this.lruList = new LinkedList<>();
        this.bySize = new ArrayList<>(64);
        this.currentSize = 0;
        this.sizeLimit = sizeLimit;
    }

    /**
     * Example: with sizeLimit 20 and 14 bytes stored, putting a 10-byte array makes 24, so the
     * oldest arrays are dropped until the total is 20 or less.
     */
    public final synchronized void trimToSize() {
        while (currentSize > sizeLimit) {
            byte[] b = lruList.remove(0);
            bySize.remove(b);
            currentSize -= b.length;
        }
    }

    public synchronized void put(byte[] b) {
        if (b == null || b.length > sizeLimit) {
            return;
        }
        lruList.add(b);

        // When no equal length exists, binarySearch returns -(insertion point) - 1; for example,
        // lengths 4 and 10 with a 7-byte array give -2, so the array goes at position 1.
        int position = Collections.binarySearch(bySize, b, SIZE_COMPARATOR);
        if (position < 0) {
            position = -position - 1;
        }
        bySize.add(position, b);

        currentSize += b.length;

        trimToSize();
    }

    public synchronized byte[] get(int len) {
        for (int i = 0; i < bySize.size(); i++) {
            byte[] buffer = bySize.get(i);
            // Because bySize is sorted, the first match is the tightest fit, though it may still
            // be longer than len.
            if (buffer.length >= len) {
                currentSize -= buffer.length;
                bySize.remove(i);
                lruList.remove(buffer);
                return buffer;
            }
        }

        return new byte[len];
    }

    public static final Comparator<byte[]> SIZE_COMPARATOR =
            new Comparator<byte[]>() {
                @Override
                public int compare(byte[] lhs, byte[] rhs) {
                    return lhs.length - rhs.length;
                }
            };
}
