/*
 * Pools native PDQBuffers through ObjectPool; a pooled buffer is reused only if its capacity is
 * large enough.
 */
package app.pool;

import org.mtnwrw.pdqimg.PDQBuffer;

public class PDQBufferPool extends ObjectPool<PDQBuffer> {
    public final static PDQBufferPool DEFAULT = new PDQBufferPool(5);

    public PDQBufferPool(int maxSize) {
        super(maxSize);
    }

    @Override
    public boolean canReuse(PDQBuffer b, int size) {
        boolean result = false;
        try {
            result = b.getBuffer().capacity() >= size;
        } catch (PDQBuffer.PDQBufferError pdqBufferError) {
            pdqBufferError.printStackTrace();
        }
        return result;
    }

    @Override
    public PDQBuffer create(int size) {
        PDQBuffer b = null;
        try {
            b = PDQBuffer.allocateBuffer(size);
        } catch (PDQBuffer.PDQBufferError pdqBufferError) {
            // On allocation failure this returns null, which ObjectPool.acquire treats as nothing
            // created.
            pdqBufferError.printStackTrace();
        }
        return b;
    }
}
