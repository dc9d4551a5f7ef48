package app.wallpaper.loader;

import app.render.param.EffectBuilder;
import app.settings2.Preferences;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.lansator.processing.BlendingLansatorDataBundle;
import app.util.AppUtils;

import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.common.IFrameBlender;

import beltevik.vislib.LansatorDataBundle;

import java.io.File;
import java.util.List;

public class LansatorLoader {

    /**
     * Builds the local lansator entry for one file: reads its bundle, then derives the descriptor and
     * filter preferences from the bundle's lansator.
     */
    public FyuseData loadLansator(final File lansatorFile) {
        final BlendingLansatorDataBundle processor = new BlendingLansatorDataBundle(lansatorFile);
        final LansatorDataBundle lansatorBundle = processor.getLansatorDataBundle();
        final LansatorDescriptor lansatorDescriptor =
                AppUtils.createDescriptor(lansatorFile.getName(), lansatorBundle.getLansator());
        final List<Preferences> filter =
                AppUtils.buildPreferences(lansatorBundle.getLansator(), new EffectBuilder());
        final LocalLansatorData data = new LocalLansatorData(lansatorDescriptor, lansatorBundle, filter, lansatorFile);
        data.setFile(lansatorFile);
        // A frame blender is attached only when the bundle's blender implements IFrameBlender;
        // otherwise the entry keeps whatever default it has.
        if (lansatorBundle.getFrameBlender() instanceof IFrameBlender) {
            data.setFrameBlender((IFrameBlender) lansatorBundle.getFrameBlender());
        }
        return data;
    }
}
