/*
 * Keeps one Counter per key in a single shared pool, reached through InstanceHolder.INSTANCE
 * because the constructor is private. A counter counts tilts, and flush logs the count through
 * ViewTracker, resets it and tells the flush listener; release flushes and then removes the
 * counter. Only the pool's two methods are synchronized, and Counter's methods are not.
 */
package app.request.tilt;

import app.telemetry.gesture.ViewTracker;
import app.util2.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class TiltCounterPool {
  public Map<String, Counter> counters = new HashMap<>();

  private TiltCounterPool() {
  }

  /**
   * Repeated calls with the same key return the same counter until it is released.
   */
  public synchronized Counter getCounter(String key) {
    Counter counter = counters.get(key);
    if (counter == null) {
      counter = new Counter(key);
      counters.put(key, counter);
    }
    return counter;
  }

  public synchronized void release(Counter counter) {
    if (counter != null) {
      if (counter.tiltCount != 0) {
        counter.flush();
      }
      counters.remove(counter.key);
    }
  }

  public interface FlushListener {
    void onFlushed(int tiltCount);
  }

  public static class Counter {
    public String key;
    public int tiltCount = 0;
    public int flushThreshold = 0;
    public FlushListener onOverflowListener;
    public FlushListener onFlushListener;

    public Counter(String key) {
      this.key = key;
    }

    public void flush() {
      if (tiltCount == 0) {
        return;
      }

      ViewTracker.logTilt(key, tiltCount);
      int flushed = tiltCount;
      tiltCount = 0;
      if (onFlushListener != null) {
        onFlushListener.onFlushed(flushed);
      }
    }

    /** Counts one tilt; reaching the flush threshold tells the overflow listener. */
    public void addTilt() {
      tiltCount++;
      // A threshold of 0 turns this off. With threshold 3, the third tilt reports 3 and each later
      // tilt reports again, because only flush resets the count.
      if (flushThreshold > 0 && tiltCount >= flushThreshold && onOverflowListener != null) {
        onOverflowListener.onFlushed(tiltCount);
      }
    }

    public void setOnFlushListener(FlushListener listener) {
      onFlushListener = listener;
    }

    @Override
    public String toString() {
      return StringUtil.appendIntAndString(
          StringUtil.newBuilder("[")
              .append(key)
              .append(",")
              .append(tiltCount)
              .append(",") , flushThreshold,
          "]");
    }
  }

  public abstract static class InstanceHolder {
    public static final TiltCounterPool INSTANCE = new TiltCounterPool();
  }
}
