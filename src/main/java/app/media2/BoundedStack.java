package app.media2;

import java.util.Stack;

public class BoundedStack<T> extends Stack<T> {
    public int maxSize;

    public BoundedStack(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * maxSize must be at least 1. With 0 or less, remove(0) runs on an empty stack and throws.
     * Popping still returns the newest item.
     */
    @Override
    public T push(T item) {
        // Drop the oldest entries to stay within the size limit
        while (size() >= this.maxSize) {
            remove(0);
        }
        return super.push(item);
    }
}
