/*
 * Background thread that saves the last frame before trimming as a JPEG in the lansator directory.
 * It then serializes the applied filter items into the filters file under that lansator's id.
 * Write failures are logged, not thrown.
 */
package com.beltevik.lansator;

import com.beltevik.lansator.filtering.FilterSelectionComponent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

class FullScreenActivity$21 extends Thread {
    final FullScreenActivity activity;

    public void run() {
        activity.saveJpegFromBitmap(activity.lansatorDirectory_, activity.lastFrameBeforeTrimming.bitmapImage(), true);
        try {
            // With append set to false, any earlier filters file is replaced rather than added to.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(IOHelper.getLansatorDirectory() + File.separator + activity.lansatorId_ + File.separator + GlobalConstants.LANSATOR_FILTERS_FILE), false));
            try {
                oos.writeObject(FilterSelectionComponent.getAppliedFilterItems());
            } finally {
                // The finally block closes the stream even when writeObject throws.
                oos.close();
            }
        } catch (FileNotFoundException exception) {
            DLog.printErrorWithStackTrace(exception);
        } catch (IOException exception) {
            DLog.printErrorWithStackTrace(exception);
        }
    }

    FullScreenActivity$21(FullScreenActivity activity) {
        this.activity = activity;
    }
}
