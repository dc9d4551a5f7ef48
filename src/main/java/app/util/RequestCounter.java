/*
 * Counts attempts per key in one static map shared by all callers. A key is over the threshold
 * once its count reaches AppConstants.retryCount, and reset removes the key so it starts again
 * from zero.
 */
package app.util;

import java.util.HashMap;

import app.config.AppConstants;

public class RequestCounter {
    public static HashMap<String, Integer> counts = new HashMap<>(0);

    public static boolean isOverThreshold(String key) {
        // A key that was never incremented counts as 0. Example: with retryCount 3, the third
        // increment makes this true.
        return (counts.containsKey(key) ? counts.get(key) : 0) >= AppConstants.retryCount;
    }

    public static void increment(String key) {
        counts.put(key, counts.containsKey(key) ? (counts.get(key) + 1) : 1);
    }

    public static void reset(String key) {
        counts.remove(key);
    }
}
