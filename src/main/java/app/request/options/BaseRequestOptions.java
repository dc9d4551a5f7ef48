/*
 * Holds per-request settings such as cache use, placeholders, priority, transformation, size
 * override and decode resolution, typed by CHILD so calls chain on the subclass. A change marks
 * its field with a bit in flags, and apply reads those bits to copy from another instance only the
 * fields that instance set. lock freezes an instance so later changes throw, and clone gives an
 * unlocked, unmutated copy. While mutated is set, setUseAnimationPool and apply work on such a
 * clone.
 */
package app.request.options;

import android.graphics.drawable.Drawable;

import app.render.queue.RenderObserver;
import app.common.Priority;
import app.common.Resolution;
import app.encode.Placeholder;

public abstract class BaseRequestOptions<CHILD extends BaseRequestOptions<CHILD>> implements Cloneable {

    // Bits of the options set on this instance; apply() copies only those
    public int flags;

    public boolean useAnimationPool = false;

    public boolean onlyRetrieveFromCache = false;

    public boolean memoryCacheable = true;

    public RenderObserver transformation;

    public Placeholder strategy = Placeholder.INSTANCE;

    public Priority priority = Priority.NORMAL;

    public Drawable placeholder;

    public Drawable errorPlaceholder;

    public int overrideWidth = -1;

    public int overrideHeight = -1;

    public Resolution decodeResolution = Resolution.HIGH_RES;

    // When set, changes are made on a clone instead of this instance
    public boolean mutated;

    // Set by lock(); changing a locked instance throws
    public boolean locked;

    /**
     * With mutated set, the new value goes to a fresh clone that is returned, leaving this
     * instance as it was; otherwise the field is set and bit 2 is recorded.
     */
    public final CHILD setUseAnimationPool(boolean value) {
        if (mutated) {
            return clone().setUseAnimationPool(value);
        }
        this.useAnimationPool = value;
        this.flags |= 2;
        if (locked) {
            throw new IllegalStateException("You cannot modify locked RequestOptions, consider clone()");
        }
        return (CHILD) this;
    }


    public final boolean getUseAnimationPool() {
        return useAnimationPool;
    }

    public boolean isOnlyRetrieveFromCache() {
        return onlyRetrieveFromCache;
    }

    public boolean isMemoryCacheable() {
        return memoryCacheable;
    }

    public final Placeholder getStrategy() {
        return strategy;
    }

    public final Priority getPriority() {
        return priority;
    }

    public final Drawable getPlaceholder() {
        return placeholder;
    }

    public final int getOverrideWidth() {
        return overrideWidth;
    }

    public final int getOverrideHeight() {
        return overrideHeight;
    }

    public final RenderObserver getTransformation() {
        return transformation;
    }

    public final Drawable getErrorPlaceholder() {
        return errorPlaceholder;
    }

    public final Resolution getDecodeResolution() {
        return decodeResolution;
    }


    /**
     * Example: flags 10 (bits 2 and 8) with mask 8 gives true, and with mask 4 gives false.
     */
    public static boolean isSet(int flags, int mask) {
        return (flags & mask) != 0;
    }

    public final CHILD lock() {
        locked = true;
        return (CHILD) this;
    }

    /**
     * Bits map as 2 animation pool, 4 strategy, 8 priority, 16 placeholder, 64 error placeholder,
     * 128 decode resolution, 256 transformation, 512 cache-only and 1024 memory cacheable.
     * overrideWidth and overrideHeight have no bit and are never copied, and this instance's own
     * flags are left as they were.
     */
    public final CHILD apply(BaseRequestOptions<?> other) {
        if (mutated) {
            return clone().apply(other);
        }

        if (isSet(other.flags, 2)) {
            this.useAnimationPool = other.useAnimationPool;
        }
        if (isSet(other.flags, 512)) {
            this.onlyRetrieveFromCache = other.onlyRetrieveFromCache;
        }
        if (isSet(other.flags, 1024)) {
            this.memoryCacheable = other.memoryCacheable;
        }
        if (isSet(other.flags, 256)) {
            this.transformation = other.transformation;
        }
        if (isSet(other.flags, 4)) {
            this.strategy = other.strategy;
        }
        if (isSet(other.flags, 8)) {
            this.priority = other.priority;
        }
        if (isSet(other.flags, 16)) {
            this.placeholder = other.placeholder;
        }
        if (isSet(other.flags, 64)) {
            this.errorPlaceholder = other.errorPlaceholder;
        }
        if (isSet(other.flags, 128)) {
            this.decodeResolution = other.decodeResolution;
        }
        if (locked) {
            throw new IllegalStateException("You cannot modify locked RequestOptions, consider clone()");
        }
        return (CHILD) this;
    }

    /**
     * Object.clone copies fields shallowly, so Drawables and other references are shared between
     * copies; clearing locked and mutated makes the copy editable.
     */
    @Override
    public final CHILD clone() {
        try {
            @SuppressWarnings("unchecked") CHILD result = (CHILD) super.clone();
            result.locked = false;
            result.mutated = false;
            return result;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
