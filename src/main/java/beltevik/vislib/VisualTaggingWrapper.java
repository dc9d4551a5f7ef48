package beltevik.vislib;

import proguard.KeepNative;

/**
 * Visual Tagging Wrapper
 * <p>
 * This class implements a Java VisualTaggingWrapper class which
 * wraps the C++ VisualTaggingWrapper.
 */
@KeepNative
public class VisualTaggingWrapper {
    /**
     * Native pointer.
     */
    public transient long cPtr;
    /**
     * True when this instance created the native object. Only then does delete free it.
     */
    public transient boolean cMemOwn;

    /**
     * Native accessor
     *
     * @param cPtr    Native pointer
     * @param cMemOwn native memory ownership
     */
    public VisualTaggingWrapper(long cPtr, boolean cMemOwn) {
        // Borrowing constructor. With cMemOwn false, the native object outlives this wrapper and
        // must be freed by its owner.
        this.cPtr = cPtr;
        this.cMemOwn = cMemOwn;
    }

    /**
     * Constructor for Java Class
     */
    public VisualTaggingWrapper() {
        // Owns the new native object. It is freed by delete or on finalization.
        this.cPtr = create();
        this.cMemOwn = true;
    }

    /**
     * Return native pointer to the VisualTaggingWrapper
     *
     * @param vtw VisualTaggingWrapper
     * @return Native pointer
     */
    public static long getCPtr(VisualTaggingWrapper vtw) {
        // Null becomes pointer 0 for the native calls.
        return (vtw == null) ? 0 : vtw.cPtr;
    }

    /**
     * Sets the range of frames to be processed
     *
     * @param numFrames   Number of frames to be processed
     */
    public void setFrameRange(int numFrames) {
        // Every instance method forwards cPtr together with this object. After delete, cPtr is 0
        // and native code receives 0.
        setFrameRange(cPtr, this, numFrames);
    }

    /**
     * Queries tag location for a specific frame
     *
     * @param frameNumber   Frame
     * @param tagLocationX  Tag X location
     * @param tagLocationY  Tag Y location
     */
    public boolean queryTagLocationForFrame(float frameNumber, float[] tagLocationX,
            float[] tagLocationY) {
        // The locations are float[] rather than float so the native side can return values through
        // them. The boolean is the query result.
        return queryTagLocationForFrame(cPtr, this, frameNumber, tagLocationX, tagLocationY);
    }

    /**
     * Integer-frame variant of queryTagLocationForFrame. It forwards to
     * queryTagLocationForIntegerFrame with the same arrays.
     */
    public boolean queryTagLocationForIntergetFrame(int frameNumber, float[] tagLocationX,
            float[] tagLocationY) {
        return queryTagLocationForIntegerFrame(cPtr, this, frameNumber, tagLocationX, tagLocationY);
    }

    /**
     * Sets the seed point
     *
     * @param frameNumber   Frame
     * @param tagLocationX  Tag X location
     * @param tagLocationY  Tag Y location
     */
    public void setSeedForFrame(int frameNumber, float tagLocationX, float tagLocationY) {
        // The seed is given per frame, with x and y passed as separate floats.
        setSeedForFrame(cPtr, this, frameNumber, tagLocationX, tagLocationY);
    }

    /**
     * Start Processing the tags
     */
    public boolean process() {
        // Returns the native start result. stopProcessing is the separate call that ends
        // processing.
        return process(cPtr, this);
    }

    /**
     * Stop Processing the tags
     */
    public void stopProcessing() {
        stopProcessing(cPtr, this);
    }

    /**
     * Sets the LANSATOR data to process
     *
     * @param fyuseptr  Lansator
     * @param cacheFilePath Cache file path
     * @param startIdx      Start Frame
     * @param endIdx        End Frame
     */
    public boolean loadData(Lansator fyuseptr, String cacheFilePath, int startIdx, int endIdx) {
        // startIdx and endIdx are forwarded unchecked. No ordering between them is enforced on the
        // Java side.
        return loadData(cPtr, this, Lansator.getCPtr(fyuseptr), cacheFilePath, startIdx, endIdx);
    }

    /**
     * Like loadData, but also passes binCacheDir. Indices are forwarded unchecked here too.
     */
    public boolean loadDataFromCache(Lansator fyuseptr, String cacheFilePath, String binCacheDir, int startIdx, int endIdx) {
        return loadDataFromCache(cPtr, this, Lansator.getCPtr(fyuseptr), cacheFilePath, binCacheDir, startIdx, endIdx);
    }

    /**
     * Reset the tags data
     */
    public void reset() {
        // Clears tag data through the same cPtr, so calling it after delete passes 0.
        reset(cPtr, this);
    }

    /**
     * Java native release
     *
     * @param bindingsWrapperPointer Native pointer to release
     */
    public static native void delete(long bindingsWrapperPointer);

    /**
     * Java native create
     *
     * @return  Native pointer
     */
    public static native long create();

    /**
     * Native VisualTaggingWrapper reset function
     *
     * @param nativePtr       Native pointer to the wrapper
     * @param thisOwner       Owning Java object
     */
    public static native void reset(long nativePtr, VisualTaggingWrapper thisOwner);

    /**
     * Native VisualTaggingWrapper query function
     *
     * @param nativePtr       Native pointer to the wrapper
     * @param thisOwner       Owning Java object
     * @param frameNumber     Frame
     * @param tagLocationX    Query location x
     * @param tagLocationY    Query location y
     * @return                Query result
     */
    public static native boolean queryTagLocationForFrame(long nativePtr, VisualTaggingWrapper thisOwner, float frameNumber, float[] tagLocationX, float[] tagLocationY);

    /**
     * Integer-frame counterpart of the float query. It takes the same output arrays.
     */
    public static native boolean queryTagLocationForIntegerFrame(long nativePtr, VisualTaggingWrapper thisOwner, int frameNumber, float[] tagLocationX, float[] tagLocationY);

    /**
     * Native VisualTaggingWrapper set seed function
     *
     * @param nativePtr       Native pointer to the wrapper
     * @param thisOwner       Owning Java object
     * @param frameNumber     Seed frame
     * @param tagLocationX    Seed location x
     * @param tagLocationY    Seed location y
     */
    public static native void setSeedForFrame(long nativePtr, VisualTaggingWrapper thisOwner, int frameNumber, float tagLocationX, float tagLocationY);

    /**
     * Native VisualTaggingWrapper set frame range function
     *
     * @param nativePtr       Native pointer to the wrapper
     * @param thisOwner       Owning Java object
     * @param numOfFrames     Number of frames to process
     */
    public static native void setFrameRange(long nativePtr, VisualTaggingWrapper thisOwner, int numOfFrames);

    /**
     * Native VisualTaggingWrapper process function
     *
     * @param nativePtr       Native pointer to the wrapper
     * @param thisOwner       Owning Java object
     * @return                Process Start result
     */
    public static native boolean process(long nativePtr, VisualTaggingWrapper thisOwner);

    /**
     * Native VisualTaggingWrapper stop processing function
     *
     * @param nativePtr       Native pointer to the wrapper
     * @param thisOwner       Owning Java object
     */
    public static native void stopProcessing(long nativePtr, VisualTaggingWrapper thisOwner);

    /**
     * Native VisualTaggingWrapper load data function
     *
     * @param nativePtr       Native pointer to the wrapper
     * @param thisOwner       Owning Java object
     * @param lansatorNativePtr  Native pointer to the Lansator
     * @param cacheFilePath   Cache file path
     * @param startIdx        Start frame
     * @param endIdx          End frame
     * @return                Load result
     */
    public static native boolean loadData(long nativePtr, VisualTaggingWrapper thisOwner,
            long lansatorNativePtr,
            String cacheFilePath, int startIdx, int endIdx);

    /**
     * Native side of loadDataFromCache. It receives the Lansator as a raw pointer.
     */
    public static native boolean loadDataFromCache(long nativePtr, VisualTaggingWrapper thisOwner,
                                                           long lansatorNativePtr,
                                                           String cacheFilePath,
                                                           String binCacheDir,
                                                           int startIdx, int endIdx);

    /**
     * Synchronized and idempotent. Ownership is cleared before the native free and cPtr is zeroed,
     * so a repeat call does nothing.
     */
    public synchronized void delete() {
        if (cPtr != 0) {
            if (cMemOwn) {
                cMemOwn = false;
                delete(cPtr);
            }
            cPtr = 0;
        }
    }

    @Override
    public void finalize() {
        // Finalizer fallback. Because delete is idempotent, an earlier explicit delete makes this
        // a no-op.
        delete();
    }
}
