/*
 * Static helpers for hex encoding, copying a collection into a list, checking through Looper
 * whether the caller is on the Android main thread, and testing an int for positive or
 * Integer.MIN_VALUE.
 */
package app.render.util;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RenderUtils {

    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Shared scratch buffer locked by toHex; its 32 chars limit input to 16 bytes, and more throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final char[] hexBuffer = new char[32];

    public static String toHex(byte[] bytes) {
        synchronized(hexBuffer) {
            char[] hexResult = hexBuffer;
            // Manual unsigned.
            for (int i = 0; i < bytes.length; i++) {
                // Masking makes the byte unsigned, then the high and low nibbles index the digit
                // table: byte -1 becomes 255, written as two 'f' characters.
                int j = bytes[i] & 0xFF;
                hexResult[i * 2] = HEX_DIGITS[j >>> 4];
                hexResult[i * 2 + 1] = HEX_DIGITS[j & 0x0F];
            }
            // Only the first 2n chars are used, so leftovers from a longer earlier call are
            // excluded; empty input gives an empty string.
            return new String(hexResult, 0, bytes.length * 2);
        }
    }

    /**
     * Builds an {@link java.util.ArrayList} from the given collection.
     */
    public static <T> List<T> toList(final Collection<T> collection){
        final List<T> result = new ArrayList<>(collection.size());
        for (T item:collection){
            result.add(item);
        }
        return result;
    }

    public static void assertMainThread() {
        if (!isOnMainThread()){
            // Off the main thread this throws IllegalArgumentException, not IllegalStateException.
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
    }

    public static boolean isNotMainThread() {
        return ! isOnMainThread();
    }

    public static boolean isOnMainThread(){
        // Threads without a looper get null from myLooper, which never equals the main looper, so
        // they report false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns true if the value is positive, or {@link Integer#MIN_VALUE}.
     */
    public static boolean isPositiveOrUnset(int arg){
        return arg > 0 || arg == Integer.MIN_VALUE;
    }
}
