/*
 * Base for frame writers that draw frames through a FrameRenderer of a fixed width and height and
 * leave validity checks, writing and cancelling to subclasses such as PdqFrameWriter.
 * createCodecSurface replaces any existing renderer, and on failure logs it, leaves codecSurface
 * null and returns false; releaseSurface releases and clears it. getSurface needs a renderer
 * created first.
 */
package app.image.processing;

import android.view.Surface;

import app.util.AppUtils;

import beltevik.vislib.BoolVec;
import beltevik.vislib.LansatorContainerType;

import java.io.File;

public abstract class SurfaceFrameProcessor {

    public int width;
    public int height;
    public FrameRenderer codecSurface;

    public Surface getSurface() {
        return this.codecSurface.surface;
    }

    public boolean createCodecSurface() {
        // The old renderer is released before the new one is built, so a failed rebuild leaves no
        // renderer at all.
        if(this.codecSurface != null) this.codecSurface.release();
        try {
            // Width and height are read at creation, so changing the fields later only affects the
            // next renderer.
            this.codecSurface = new FrameRenderer(width, height, createCodecConfig());
            return true;
        } catch (Exception e) {
            this.codecSurface = null;
            AppUtils.logException("EGLExt", "createCodecSurface() failed", e);
            return false;
        }
    }

    public void releaseSurface() {
        if(this.codecSurface != null) this.codecSurface.release();
        this.codecSurface = null;
    }

    public SurfaceFrameProcessor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Called by createCodecSurface for each new renderer; subclasses can override it to supply
     * another configuration.
     */
    public CodecConfig createCodecConfig() {
        return new DefaultCodecConfig();
    }

    public abstract void setValidFrames(BoolVec validFrames);

    public abstract void setCompressionEnabled(boolean compressionEnabled);



    public abstract boolean isValidFrame(int frame);

    public abstract LansatorContainerType getContainerType();

    public abstract void setFinishing(boolean finishing);

    public abstract boolean writeFrame(int srcFrame);

    public abstract File getFile();

    public abstract void cancel();
}
