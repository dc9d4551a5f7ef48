package com.beltevik.lansator;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Manages a circular buffer of a fixed size from which buffers are sliced in sequence.
 * Allocation blocks until enough contiguous room has been freed by deallocation.
 * 
 * The tag passed to allocate() identifies the user of a buffer, which helps tracking down
 * problems.
 */

public class RecycledByteBufferPool {

  private static final String TAG = "RecycledByteBufferPool";

  private final boolean VERBOSE = false;

  // the entire underlying buffer where the buffers are sliced from
  private ByteBuffer pool = null;

  // the size of the pool in bytes
  private int poolCapacity;

  // the first location from where data can be read
  private volatile int headInPool;

  // the last location in which data can be read
  private volatile int tailInPool;

  // list containing allocated buffers in the order they have been allocated
  private volatile LinkedList<String> circle;
  private volatile HashMap<String, String> tags;

  public RecycledByteBufferPool(int poolSizeBytes) {
    pool = ByteBuffer.allocate(poolSizeBytes);
    poolCapacity = poolSizeBytes;
    headInPool = 0;
    // tailInPool is the last used byte, inclusive; -1 marks an empty pool.
    tailInPool = -1;
    circle = new LinkedList<String>();
  }

  public RecycledByteBufferPool() {
    this(16 * 1024 * 1024);
  }

  /**
   * Returns the largest contiguous free run. With capacity 100, head 20 and tail 59, the runs are
   * 20 bytes before head and 100-59-1=40 after tail, so 40. Wrapped with head 50 and tail 9, it is
   * 50-9-1=40.
   */
  private int availableSpace() {
    assert (headInPool != tailInPool);

    int maxAvailableContiguous = poolCapacity;

    if (tailInPool >= 0) {
      if (tailInPool >= headInPool) {
        // head to tail
        int availableHead = headInPool;
        // tail to end
        int availableTail = (poolCapacity - tailInPool - 1);

        maxAvailableContiguous = Math.max(availableHead, availableTail);
      } else if (tailInPool < headInPool) {
        maxAvailableContiguous = headInPool - tailInPool - 1;
      }
    }
    return maxAvailableContiguous;
  }

  /*
   * allocates a new buffer to use by some other entity. The tag is just a free string used to
   * identify who is using this buffer, it can have any value.
   */
  public RecycledByteBuffer allocate(int sizeBytes, String tag) {
    // Polls every millisecond until deallocation frees enough room, logging only on the first
    // wait. A request larger than poolCapacity never returns.
    boolean emittedMessage = false;

    // keep waiting until enough space is available for the requested buffer
    while (availableSpace() < sizeBytes) {
      try {
        if (!emittedMessage) {
          DLog.w(TAG,
              "blocking in RecycledByteBuffer.allocate indicates not enough buffer capacity"
                  + ", capacity is " + poolCapacity);

          new Throwable().printStackTrace();
          dumpCircle(circle);
          emittedMessage = true;
        }

        // yield the thread for a bit...
        Thread.sleep(1, 0);
      } catch (InterruptedException ex) {
        // we ignore all interruptions...
      }
    }

    assert (availableSpace() >= sizeBytes);

    RecycledByteBuffer result;

    synchronized (this) {
      // another caller may have taken the room since the check above, so wait again under the lock
      while (availableSpace() < sizeBytes) {
        try {
          wait(1);
        } catch (InterruptedException ex) {
          // we ignore all interruptions...
        }
      }

      int bufferLocation;
      // Places the buffer right after the tail if it ends before the pool's end; otherwise wraps
      // to 0. With capacity 100 and tail 59, size 40 goes at 60 with tail 99, while size 41 goes
      // at 0 with tail 40.
      if (tailInPool + sizeBytes < poolCapacity) {
        // it will fit in the end without needing to wrap
        bufferLocation = tailInPool + 1;
        tailInPool += sizeBytes;
      } else {
        bufferLocation = 0;
        tailInPool = sizeBytes - 1;
      }

      // The constructor moves the pool's limit and position, so it must run under this lock.
      result = new RecycledByteBuffer(pool, bufferLocation, sizeBytes, tag);

      synchronized (circle) {
        // circle keeps the string in allocation order; deallocate finds buffers by this exact
        // text.
        circle.addLast(result.toString());
      }
    }

    return result;
  }

  /*
   * Clears the buffer and returns its space to the pool. Throws if the buffer is not
   * currently allocated from this pool.
   */
  public void deallocate(RecycledByteBuffer buffer) throws Throwable {
    // clear() resets the slice's position and limit only; the bytes are not zeroed.
    buffer.buffer().rewind();
    buffer.buffer().clear();
    synchronized (this) {
      boolean isFirst = false;
      boolean isLast = false;
      int indexInCircle;

      synchronized (circle) {
        // Matches by string equality and takes the first equal entry.
        indexInCircle = circle.indexOf(buffer.toString());

        isFirst = (indexInCircle == 0);
        isLast = (indexInCircle == circle.size() - 1);
      }

      // make sure the buffer has actually been allocated, if not, raise an error
      if (indexInCircle < 0) {
        String message =
            "unable to deallocate buffer " + buffer + " not found in circle";

        DLog.e(TAG, message);

        dumpCircle(circle);

        throw new Throwable(message);
      }

      // remove the buffer from the circle
      synchronized (circle) {
        circle.remove(indexInCircle);

        // Only removing the first or last entry moves head or tail. A middle buffer's space is
        // reclaimed only once head or tail later moves past it.
        if (isFirst) {
          // we just removed the head of the circle, head of the buffer will begin
          // where the next buffer begins
          if (circle.size() > 0) {
            headInPool = extractPosition(circle.getFirst());
          } else {
            // An empty circle returns to the constructor's initial state.
            headInPool = 0;
            tailInPool = -1;
          }
        } else if (isLast) {
          // we just removed the tail of the circle, tail of the buffer will begin
          // where the previous buffer ends
          if (circle.size() > 0) {
            int extractPosition = extractPosition(circle.getLast());
            // The tail is inclusive, so a last buffer at position 60 of size 40 gives tail 99.
            tailInPool = extractPosition + extractSizeBytes(circle.getLast()) - 1;
          } else {
            headInPool = 0;
            tailInPool = -1;
          }
        } // do nothing else, the buffer was neither at the start nor at the end of the list
      }
    }
  }

  /*
   * verifies that the list has a "regular" pattern within the buffer. it's possible that it will
   * wrap around the end and will have a lower position than the head.
   * 
   * @return true if it's in a strict ascending sequence of at most one wrap around
   */
  private boolean circleIsAscending() {
    int bufferLocation = -1;
    boolean sawZero = false;
    boolean result = true;

    for (String bufferString : circle) {
      int nextLocation = extractPosition(bufferString);

      if (nextLocation == 0 && !sawZero) {
        bufferLocation = 0;
        sawZero = true;
        continue;
      }

      if (nextLocation <= bufferLocation) {
        result = false;
        break;
      }

      bufferLocation = nextLocation;
    }

    return result;
  }

  private int extractPosition(String string) {
    return extractInt(string, 0);
  }

  private int extractSizeBytes(String string) {
    return extractInt(string, 1);
  }

  /**
   * Returns the index-th comma-separated field as an int, or -1 if it cannot be parsed. For
   * "60,40,tag,..." index 0 gives 60 and index 1 gives 40. Commas in the tag do not affect these
   * two fields.
   */
  private int extractInt(String string, int index) {
    String s = string;
    // find the n-th comma
    for (int i = 0; i < index; i++) {
      s = s.substring(s.indexOf(',') + 1);
    }

    int endIndex = s.indexOf(',');
    String value = s.substring(0, endIndex);

    int intValue;
    try {
      intValue = Integer.decode(value);
    } catch (NumberFormatException e) {
      DLog.e(TAG, "internal inconsistency, could not get number #" + index
          + " from " + string);

      e.printStackTrace();
      intValue = -1;
    }

    return intValue;
  }

  private void dumpCircle(LinkedList<String> circle) {
    synchronized (circle) {
      DLog.i(TAG, "========= start of dumpcircle, size=" + circle.size()
          + " ==========");
      for (String string : circle) {
        DLog.w(TAG, string);
      }
      DLog.i(TAG, "========== end of dumpcircle ==========");
    }
  }
}
