package org.mtnwrw.pdqimg;

import java.nio.ByteBuffer;

/**
 * Stand-in for org.mtnwrw.pdqimg.PDQBuffer (native PDQ image codec, not served by any registry):
 * a direct byte buffer that holds one compressed PDQ stream. It has room for the stream header on
 * top of the size asked for.
 */
public class PDQBuffer {

    public static class PDQBufferError extends Exception {
        public PDQBufferError(String message) {
            super(message);
        }
    }

    private ByteBuffer buffer;

    private PDQBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static PDQBuffer allocateBuffer(int size) throws PDQBufferError {
        if (size < 0) {
            throw new PDQBufferError("Invalid buffer size " + size);
        }
        return new PDQBuffer(ByteBuffer.allocateDirect(size + DecompressionService.HEADER_SIZE));
    }

    static PDQBuffer wrap(ByteBuffer buffer) {
        return new PDQBuffer(buffer);
    }

    public ByteBuffer getBuffer() throws PDQBufferError {
        if (buffer == null) {
            throw new PDQBufferError("Buffer was released");
        }
        return buffer;
    }

    public void release() {
        buffer = null;
    }
}
