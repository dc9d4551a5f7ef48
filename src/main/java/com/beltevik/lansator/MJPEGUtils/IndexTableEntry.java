package com.beltevik.lansator.MJPEGUtils;

import com.beltevik.lansator.MJPEGUtils.LansatorMovieProcessor.CodecOutputSurface;

/**
 * This is the IndexTableEntry class which stores details of the written bytes and the thread ID.
 */
class IndexTableEntry {

    /**
     * The number of bytes written
     */

    int bytesWritten;

    /**
     * The ID of the thread
     */
    int threadId;
    
    final CodecOutputSurface surface;

    /**
     * Only the surface is set here. bytesWritten and threadId stay 0 until assigned.
     */
    IndexTableEntry(CodecOutputSurface surface){
        this.surface = surface;
    }
}
