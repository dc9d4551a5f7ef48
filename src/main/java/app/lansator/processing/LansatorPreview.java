/*
 * Holds the state that the preview view and mesh tasks share: the current bitmap, a data path,
 * camera values read once from the lansator, and a disposed flag. Reads and recycling of the
 * bitmap go through lock.
 */
package app.lansator.processing;

import android.graphics.Bitmap;
import android.view.View;

import app.viewer.edit.EditorPreviewView;

import beltevik.vislib.Lansator;

import java.io.File;

/**
 * This class is responsible for maintaining state for the Lansator processor preview.
 */
public class LansatorPreview {
    public EditorPreviewView processor;
    public Bitmap bitmap = null;
    public String dataPath;
    public float gravityX;
    public boolean frontCamera;
    public boolean disposed = false;
    public final Object lock = new Object();

    public LansatorPreview(EditorPreviewView processor, Lansator lansator, File processingPath) {
        this.processor = processor;
        gravityX = lansator.getGravityX();
        frontCamera = lansator.wasRecordedUsingFrontCamera();
        // Builds processingPath/temp/isd_magic.dat; for example "/p" gives "/p/temp/isd_magic.dat"
        // on Android.
        StringBuilder sb = new StringBuilder(processingPath.getPath());
        sb.append(File.separator).append("temp");
        dataPath = sb.append(File.separator).append("isd_magic.dat").toString();
    }

    public void dispose() {
        // This is set before the lock is taken, so workers that check the flag stop early.
        disposed = true;
        processor.setVisibility(View.GONE);
        synchronized (lock) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }
}
