/*
 * Hands out reusable byte arrays from one shared instance: two slots for the processor and two for
 * the viewer, each pair used in turn. Every getByteArrayWithSize call flips that pair's index
 * before picking a slot, so two calls in a row return different arrays and one can be filled while
 * the previous one is still read. A slot only grows, being reallocated when missing or too small.
 * deallocateBuffer drops both slots of a pair so the next request reallocates. All state is static
 * and both methods are synchronized on the instance.
 */
package com.beltevik.lansator;

/**
 * Buffer manager class.
 * Keeps two alternating byte buffers for the processor and two for the viewer.
 */
public class LansatorBufferManager {

    private static final String TAG = "BufferManager";
    private static final boolean VERBOSE = false;

    private static LansatorBufferManager mDataManager = null;

    public static LansatorBufferManager getInstance() {
        return instance;
    }

    /**
     * Created when the class loads; getInstance always returns this object.
     */
    private static final LansatorBufferManager instance = new LansatorBufferManager();

    /**
     * Only VIEWER_BUFFER is tested for; any other bufferType value selects the processor pair.
     */
    public static int PROCESSOR_BUFFER = 0;
    public static int VIEWER_BUFFER = 1;

    /**
     * The index is flipped before use, so the first request of a pair gets slot one, the next slot
     * zero.
     */
    private static int processorBufferIndexToUse = 0;
    private static int mProcessorBufferZeroSize = 0;
    private static byte mProcessorBufferZero[] = null;
    private static int mProcessorBufferOneSize = 0;
    private static byte mProcessorBufferOne[] = null;

    private static int viewerBufferIndexToUse = 0;
    private static int mViewerBufferZeroSize = 0;
    private static byte mViewerBufferZero[] = null;
    private static int mViewerBufferOneSize = 0;
    private static byte mViewerBufferOne[] = null;

    public synchronized void deallocateBuffer(int bufferType) {
        if (bufferType == VIEWER_BUFFER) {
            if (mViewerBufferOne != null) {
                mViewerBufferOne = null;
            }
            // Indexes are not reset here, so after deallocation the alternation continues from the
            // slot last used.
            mViewerBufferOneSize = 0;
            if (mViewerBufferZero != null) {
                mViewerBufferZero = null;
            }
            mViewerBufferZeroSize = 0;
        } else {
            if (mProcessorBufferOne != null) {
                mProcessorBufferOne = null;
            }
            mProcessorBufferOneSize = 0;
            if (mProcessorBufferZero != null) {
                mProcessorBufferZero = null;
            }
            mProcessorBufferZeroSize = 0;
        }
    }

    /**
     * Switches to the other buffer of the given type and reallocates it when it is
     * missing or smaller than the necessary size.
     *
     * @param necessarySize size to allocate
     * @return the buffer to use
     */
    public synchronized byte[] getByteArrayWithSize(int necessarySize, int bufferType) {
        byte[] result;
        if (bufferType == VIEWER_BUFFER) {
            // Example: index 0 flips to 1; a request for 1000 bytes when slot one holds 800
            // allocates a new 1000-byte array, and the next call flips back to slot zero.
            viewerBufferIndexToUse = (viewerBufferIndexToUse != 0) ? 0 : 1;
            int currentSize = (viewerBufferIndexToUse == 0) ? mViewerBufferZeroSize : mViewerBufferOneSize;
            byte[] indexData = (viewerBufferIndexToUse == 0) ? mViewerBufferZero : mViewerBufferOne;
            // A slot that is big enough is returned as is, so the array may be longer than
            // necessarySize and still hold old bytes; callers must track the length they use.
            if (necessarySize > currentSize || indexData == null) {
                if (viewerBufferIndexToUse == 0) {
                    mViewerBufferZero = new byte[necessarySize];
                    mViewerBufferZeroSize = necessarySize;
                } else {
                    mViewerBufferOne = new byte[necessarySize];
                    mViewerBufferOneSize = necessarySize;
                }
            }
            result = (viewerBufferIndexToUse == 0) ? mViewerBufferZero : mViewerBufferOne;
        } else {
            processorBufferIndexToUse = (processorBufferIndexToUse != 0) ? 0 : 1;
            int currentSize = (processorBufferIndexToUse == 0) ? mProcessorBufferZeroSize : mProcessorBufferOneSize;
            byte[] indexData = (processorBufferIndexToUse == 0) ? mProcessorBufferZero : mProcessorBufferOne;
            if (necessarySize > currentSize || indexData == null) {
                if (processorBufferIndexToUse == 0) {
                    mProcessorBufferZero = new byte[necessarySize];
                    mProcessorBufferZeroSize = necessarySize;
                } else {
                    mProcessorBufferOne = new byte[necessarySize];
                    mProcessorBufferOneSize = necessarySize;
                }
            }

            result = (processorBufferIndexToUse == 0) ? mProcessorBufferZero : mProcessorBufferOne;
        }

        return result;
    }
}
