/*
 * Pools direct ByteBuffers through ObjectPool, reusing a pooled buffer whose capacity covers the
 * request and allocating a new direct buffer otherwise.
 */
package app.pool;

import java.nio.ByteBuffer;

public class DirectBufferPool extends ObjectPool<ByteBuffer> {

    public final static DirectBufferPool DEFAULT = new DirectBufferPool(10);

    public DirectBufferPool(int maxSize) {
        super(maxSize);
    }

    @Override
    public boolean canReuse(ByteBuffer b, int size) {
        return b.capacity() >= size;
    }

    @Override
    public ByteBuffer create(int size) {
        return ByteBuffer.allocateDirect(size);
    }
}
