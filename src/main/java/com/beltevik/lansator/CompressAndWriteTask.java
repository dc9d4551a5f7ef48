package com.beltevik.lansator;

import android.graphics.Bitmap;
import android.media.MediaFormat;

/** Holder class to take the different types of input images */
public class CompressAndWriteTask
{
    /**
     * Bitmap variant: format and imageBuffer stay null.
     */
    public CompressAndWriteTask(String path, Bitmap bitmapImage, int frameNumber, DpaWorkItem item, int sliceIndex)
    {
        this.path = path;
        this.format = null;
        this.bitmapImage = bitmapImage;
        this.frameNumber = frameNumber;
        this.item = item;
        this.sliceIndex = sliceIndex;
    }

    /**
     * Buffer variant: bitmapImage is null, and format describes the buffer's layout.
     */
    public CompressAndWriteTask(String path, MediaFormat format, RecycledImageBuffer imageBuffer, int frameNumber, DpaWorkItem item, int sliceIndex)
    {
        this.path = path;
        this.format = format;
        this.bitmapImage = null;
        this.imageBuffer = imageBuffer;
        this.frameNumber = frameNumber;
        this.item = item;
        this.sliceIndex = sliceIndex;
    }

    public String path;

    // The type of the following three elements is a union.
    public Bitmap bitmapImage;
    public MediaFormat format;
    public RecycledImageBuffer imageBuffer;

    public int frameNumber;
    public DpaWorkItem item;
    public int sliceIndex;

    @Override
    public String toString()
    {
        // Dereferences item.lansator, so a null item throws. For example, id X, resolution R and
        // frame 12 give "X,R_frame_12".
        return this.item.lansator.lansatorId + "," + this.item.resolution + "_frame_" + this.frameNumber;
    }
}
