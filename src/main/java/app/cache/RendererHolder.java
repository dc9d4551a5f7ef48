package app.cache;

import app.cache.image.CacheableImage;
import app.image.flow.FlowLansatorImage;
import app.render.tween.TweeningInfo;

import java.io.Closeable;
import java.io.IOException;
import java.security.InvalidParameterException;

public class RendererHolder<TweeningInfoType extends TweeningInfo> implements Closeable {
    public CacheableImage first = null;
    public CacheableImage second = null;
    public FlowLansatorImage handle = null;
    public TweeningInfoType tweeningInfo; // to communicate animation status

    public int computeHashCode() {
        int result = 0;
        if (first != null) {
            result = first.hashCode();
        }
        if (second != null) {
            // Weighting second by 4297 makes swapped slots usually hash differently; both empty
            // gives 0, and overflow wraps.
            result += second.hashCode() * 4297;
        }
        return result;
    }

    public RendererHolder() {
    }

    // Stores a reusable copy of the image in the first free slot, otherwise in the second slot.
    // rendererNumber is not used.
    public RendererHolder<TweeningInfoType> addRenderer(CacheableImage img, int rendererNumber) {
        CacheableImage clone = img.asReusable();
        // Once first is set, every further call overwrites second.
        if (this.first != null) {
            this.second = clone;
        } else {
            this.first = clone;
        }
        return this;
    }

    // Helper method to know how many valid CacheableImage entries are held by current object
    public int getRendererCount() {
        return (this.first == null ? 0 : 1) + (this.second == null ? 0 : 1);
    }

    // Returns the image held at index 0 or 1
    public CacheableImage getRenderer(int index) {
        switch (index) {
            case 0:
                return this.first;
            case 1:
                return this.second;
            default:
                // Only 0 and 1 are accepted; a valid index may still return null.
                throw new InvalidParameterException("Illegal index " + index + " supplied");
        }
    }

    @Override
    public void close() throws IOException {
        // Each slot and the handle are nulled, so a second close does nothing.
        if (first != null) {
            first.retain();
            first = null;
        }
        if (second != null) {
            second.retain();
            second = null;
        }
        if (handle != null) {
            // Drop the reference held by this holder
            handle.decrementRefCount();
            handle = null;
        }
    }
}
