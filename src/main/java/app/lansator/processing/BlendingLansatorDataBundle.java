/*
 * Makes every data bundle created by this container carry a new FrameBlenderImpl; all other
 * container behavior comes from the parent.
 */
package app.lansator.processing;

import com.beltevik.sdk.viewer.ext.view.FrameBlenderImpl;

import app.lansator.core.LansatorContainer;

import beltevik.vislib.LansatorDataBundle;

import java.io.File;

/**
 * Lansator container whose data bundle uses a frame blender.
 */
public class BlendingLansatorDataBundle extends LansatorContainer {
    public BlendingLansatorDataBundle(File file) {
        super(file);
    }

    @Override
    public LansatorDataBundle createLansatorDataBundle() {
        LansatorDataBundle db = super.createLansatorDataBundle();
        // The parent builds the bundle first, and the blender is then set on that same instance.
        db.setFrameBlender(new FrameBlenderImpl());
        return db;
    }
}
