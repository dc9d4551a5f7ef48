/*
 * Holds one frame's work: the CodecOutputSurface, input and output bitmaps, media format, file
 * path, source buffer and flags. The constructor sets all of these except frameNumber and isLocal,
 * which keep their defaults of 0 and false, and always sets kill to false.
 */
package com.beltevik.lansator.MJPEGUtils;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

class BitmapObject {
    final CodecOutputSurface surface;
    public boolean recycle;
    public Bitmap input;
    public Bitmap output;
    public MediaFormat mediaFormat;
    String filePath;
    public int frameNumber;
    public boolean isLocal;
    ByteBuffer sourceBuffer;
    public boolean kill;

    public BitmapObject(CodecOutputSurface surface, Bitmap input, Bitmap output, boolean  recycle, String filePath, MediaFormat mediaFormat, ByteBuffer sourceBuffer) {
        this.surface = surface;
        this.recycle = recycle;
        this.input = input;
        this.output = output;
        this.filePath = filePath;
        this.mediaFormat = mediaFormat;
        this.sourceBuffer = sourceBuffer;
        this.kill = false;
    }
}
