package com.beltevik.lansator.MJPEGUtils;

import com.beltevik.lansator.MJPEGUtils.LansatorMovieProcessor.CodecOutputSurface;

import java.nio.channels.FileChannel;

/**
 * This is the FileChannelObjectClass that is used to store the FileChannel and it's corresponding
 * current offset
 */
class FileChannelObject {
    /**
     * The file channel for the current file set
     */
    FileChannel fileChannel;

    /**
     * The current offset of the file being processed
     */
    int offset;
    
    final CodecOutputSurface surface;
    
    /**
     * Only the surface is set here. fileChannel stays null and offset stays 0 until assigned.
     */
    FileChannelObject(CodecOutputSurface surface){
        this.surface = surface;
    }
}
