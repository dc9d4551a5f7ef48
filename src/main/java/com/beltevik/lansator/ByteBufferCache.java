package com.beltevik.lansator;

import java.nio.ByteBuffer;

/**
 * ByteBufferCache class that returns {@link java.nio.ByteBuffer} instances to write into.
 */

public class ByteBufferCache {

    private static final String TAG = "ByteBufferCache";

    // Two static buffers that are handed out alternately
    private static ByteBuffer bufferZero;
    private static ByteBuffer bufferOne;
    private static int size = 2;

    // Variable to store which buffer should be returned
    private static int useBufferIndex = 0;

    /**
     * Hands out two buffers in turn, so the previous one stays usable while the next is written. A
     * buffer is reallocated only when its capacity differs, e.g. 1024 then 2048. Reused buffers
     * keep their old contents and position.
     */
    public static ByteBuffer getBuffer(int width) {
        if (useBufferIndex == 0) {
            useBufferIndex = 1;

            if (bufferZero == null || width != bufferZero.capacity()) {
                bufferZero = ByteBuffer.allocate(width);
            }

            return bufferZero;
        } else {
            useBufferIndex = 0;

            if (bufferOne == null || width != bufferOne.capacity()) {
                bufferOne = ByteBuffer.allocate(width);
            }

            return bufferOne;
        }
    }

    /**
     * The number of alternating buffers.
     */
    public static int getSize() {
        return size;
    }
}
