package app.wallpaper.loader;

import com.beltevik.sdk.common.ext.LansatorDescriptor;

import java.io.File;

import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

/**
 * Data of an item captured on this device: its files are already in its own folder.
 */
public class LocalLansatorData extends FyuseData {

  public LocalLansatorData(LansatorDescriptor descriptor, File folder) {
    super(descriptor, true, null);
    cacheDir = folder;
  }
}
