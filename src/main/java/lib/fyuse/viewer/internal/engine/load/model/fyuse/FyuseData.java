package lib.fyuse.viewer.internal.engine.load.model.fyuse;

import app.auth2.PdqFileHandle;
import app.cache.image.CacheFile;

import com.beltevik.sdk.common.Magic;
import com.beltevik.sdk.common.ext.LansatorDescriptor;

import java.io.File;

/**
 * One loaded item: its descriptor, the cache folder its files were fetched into and the frame the
 * view shows. {@link com.beltevik.sdk.viewer.internal.load.model.LansatorDataFactory} builds it.
 */
public class FyuseData {

  public static final String THUMB_FILE = "thumb.jpg";
  public static final String TWEEN_FILE = "tween.magic";
  public static final String SLICE_FILE = "lansator_h264_%d.mp4";

  /** Told once the files of the data are all in its cache folder. */
  public interface LansatorDataListener {
    void onLansatorDataReady(FyuseData data);
  }

  public final LansatorDescriptor descriptor;
  public String id;
  public final boolean preload;
  public LansatorDataListener listener;
  public FyuseData parent;
  public Magic magic;
  public String cacheKey;
  public File cacheDir;
  public boolean loaded;
  public boolean ready;
  public boolean flipped;
  public int currentFrame;
  /** The loaded frame range, and the last frame shown. */
  public int lowFrame;
  public int highFrame;
  public int lastFrame;
  public boolean mirrored;
  /** Frame size, and the first frame loaded. */
  public int width;
  public int height;
  public int firstFrame;
  /** Whether the data stands for a list of items rather than one capture. */
  public boolean list;
  /** The colour filters the renderer applies to the frames. */
  public java.util.List<app.settings2.Preferences> colorFilters = new java.util.ArrayList<>();
  /** Extra layers drawn over the frames (none unless a loader sets them). */
  public Object primaryLayer;
  public Object secondaryLayer;

  public int getCurrentFrame() {
    return currentFrame;
  }
  /** Index of the last frame. */
  public int endIndex;

  public FyuseData(LansatorDescriptor descriptor, boolean preload, LansatorDataListener listener) {
    this.descriptor = descriptor;
    this.preload = preload;
    this.listener = listener;
    this.magic = descriptor == null ? null : descriptor.magic;
    this.cacheKey = descriptor == null ? null : descriptor.getId();
    this.id = cacheKey;
    if (magic != null) {
      width = magic.getWidth();
      height = magic.getHeight();
    }
    this.endIndex = getFrameCount() - 1;
  }

  public boolean isList() {
    return list;
  }

  public java.util.List<app.settings2.Preferences> getColorFilters() {
    return colorFilters;
  }

  public File getCacheFile(String name) {
    return new File(cacheDir, name);
  }

  /** The frame's file in the frame store of the cache folder; null when the frame is not there. */
  public CacheFile getCacheFile(int frame) {
    if (cacheDir == null || magic == null || !new File(cacheDir, String.valueOf(frame)).isFile()) {
      return null;
    }
    return new CacheFile(new PdqFileHandle(cacheDir), frame, magic.getWidth(), magic.getHeight(), 0);
  }

  public static String sliceFileName(int index) {
    return String.format(java.util.Locale.US, SLICE_FILE, index);
  }

  public int getSliceCount() {
    return descriptor == null ? 0 : Math.max(descriptor.slices.size(), 1);
  }

  /** Frames of the item: the processed frame count of its magic, else one per slice. */
  public int getFrameCount() {
    if (magic != null && magic.getNumProcessedFrames() > 0) {
      return magic.getNumProcessedFrames();
    }
    return getSliceCount();
  }

  /** The slice video that holds the given frame. */
  public File getSliceFile(int frame) {
    int slices = getSliceCount();
    int slice = Math.min(slices - 1, frame * slices / Math.max(getFrameCount(), 1));
    return getCacheFile(sliceFileName(slice));
  }

  public void setReady() {
    loaded = true;
    ready = true;
    if (listener != null) {
      listener.onLansatorDataReady(this);
    }
  }
}
