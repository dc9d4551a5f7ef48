package com.beltevik.sdk.processor;

import java.nio.ByteBuffer;

import proguard.KeepNative;

@KeepNative
public interface FrameExtractorInterface {
    /**
     * Starts a new frame extraction session.
     * @return true if the session could be started
     */
    @SuppressWarnings("unused")
    boolean startExtractor();

    /**
     * Stops the started session.
     * @return true if the session could be stopped
     */
    @SuppressWarnings("unused")
    boolean stopExtractor();

    /**
     * Returns the image data of the frame with the specified index.
     * @param frameIdx The frame index.
     * @return pixel data as a ByteBuffer
     */
    @SuppressWarnings("unused")
    ByteBuffer getImageDataForFrame(int frameIdx);
}
