package app.encode;

import app.auth2.EncoderSelector;
import app.common.Listeners;
import app.common.Priority;
import app.common.Resolution;
import app.lansator.processing.ProcessorWrapper;
import app.render.queue.RenderObserver;
import app.telemetry.ViewerContext;
import app.telemetry.tween.loader.TweenLoaderFactory;

import com.beltevik.sdk.common.ext.LansatorDescriptor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class LansatorSliceState {

    public RenderObserver loader;

    /**
     * Descriptor of the Lansator being loaded
     */
    public volatile LansatorDescriptor descriptor;

    public Priority config;
    public List<Integer> sliceIndices;

    /**
     * Cached frame counts per slice
     */
    public Map<Integer, Integer> frameCache;

    /**
     * Slice width and height computed from the descriptor
     */
    public int sliceWidth, sliceHeight;

    /**
     * Payload attached to the loader
     */
    public Object userData;
    public ViewerContext cacheHolder;
    public TweenLoaderFactory tweenLoaderFactory;

    // flags for keeping track of state
    public boolean lastFrameReached;
    public boolean ready;
    public int currentIndex = 0;

    /**
     * Disables prefetching when set
     */
    public boolean cancelled = false;

    /**
     * Whether or not to use slice traversal mode for loading
     */
    public boolean useSliceTraversal;

    public boolean prefetched;

    public boolean tweenEnabled;

    public Resolution sliceInfo;

    public LansatorSliceState() {

    }

    public Listeners prepareHandle() {

        // attach the observer to the processor, if there is one
        Listeners listeners = cacheHolder.session.listeners;
        // Returns null when the session has no listeners. Otherwise they must be a
        // ProcessorWrapper, which receives the loader.
        if (null != listeners) {
            ((ProcessorWrapper) listeners).parameters = loader;
        }

        return listeners;
    }

    /**
     * Converts a slice-relative index to a global frame index.
     * @param slice The traversal slice
     * @param frame The normalized frame index
     * @return A global frame index
     */
    public int getFrameOffset(int slice, int frame) {
        // For example, a slice starting at frame 40 with frame 3 gives 43.
        return descriptor.getMagic().getSliceStartFrame(slice) + frame;
    }

    /**
     * Retrieve the descriptor of the Lansator being loaded
     * @return The descriptor if loaded this will not be null
     */
    public LansatorDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Updates the current descriptor being loaded
     * @param descriptor The new descriptor
     */
    public void setDescriptor(LansatorDescriptor descriptor) {
        // A null descriptor is ignored and the previous one and sizes are kept.
        if(descriptor == null) {
            return;
        }
        this.descriptor = descriptor;

        // useSliceTraversal and sliceInfo must be set before this call, since the sizes depend on
        // them.
        int width = descriptor.getWidth(useSliceTraversal);
        int height = descriptor.getHeight(useSliceTraversal);

        sliceWidth = sliceInfo.clampWidth(width, height);
        sliceHeight = sliceInfo.clampHeight(width, height);
    }

    /**
     * Checks if a slice is the last one in the list to decode.
     * @param frame The slice index to check
     * @return Whether or not it is the last one decoded
     */
    public boolean isLastFrame(final int frame) {

        // cached
        if(lastFrameReached) {
            // Once the last slice is seen the flag stays true for later calls.
            return true;
        }

        List<Integer> indices = getSliceIndices();
        // Only the final entry counts. With indices [0, 4, 8], only 8 returns true. An empty list
        // leaves the flag unchanged.
        if(!indices.isEmpty()) {
            lastFrameReached = indices.get(indices.size() - 1).equals(frame);
        }
        return lastFrameReached;
    }

    /**
     * Retrieve the payload attached to the loader
     * @return The payload
     */
    public Object getPayload() {
        return userData;
    }

    /**
     * Retrieves the list of slice indices we need to decode
     * @return The list of slice indices to decode
     */
    public List<Integer> getSliceIndices() {
        // Built once, on first call after a descriptor exists, then reused even if
        // useSliceTraversal changes. Without traversal only the thumbnail slice is decoded.
        if(null != descriptor && null == sliceIndices) {
            sliceIndices = useSliceTraversal ?
                    descriptor.sliceTraversalIndex() :
                    Collections.singletonList(descriptor.getMagic().getThumbSlice());
        }
        return sliceIndices;
    }

    /**
     * Retrieve the slice frame count
     * @param slice The traversal slice
     * @return The number of frames for the slice
     */
    public final int getSliceFrameCount(int slice) {
        Integer out = frameCache.get(slice);
        // frameCache must be set by the caller. Each slice is looked up in the descriptor at most
        // once.
        if(null == out) {
            out = descriptor.getMagic().getSliceFrames(slice);
            // cache
            frameCache.put(slice, out);
        }
        return out;
    }

    /**
     * Should we use prefetch ? Only when the encoder check passes, the
     * loader is not cancelled and slice traversal is off
     * @return Whether or not we should use prefetch
     */
    public boolean shouldPrefetch() {
        return EncoderSelector.hasHighProfileAvc() && !cancelled && !useSliceTraversal;
    }
}
