package app.lansator.control;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.io.File;

/**
 * Stand-in for the GL surface the viewer draws its frames on (the native vislib renderer with the
 * decoded slice videos, which cannot run on the JVM host): it keeps the frame and slice file it was
 * handed last and shows one solid colour, dark grey before the first frame and blue after.
 */
public class FrameSurface extends View {
    public int shownFrame = -1;
    public File shownSlice;

    public FrameSurface(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void showFrame(int frame, File slice) {
        shownFrame = frame;
        shownSlice = slice;
        setBackgroundColor(Color.BLUE);
        invalidate();
    }
}
