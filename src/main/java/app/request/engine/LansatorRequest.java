package app.request.engine;

import android.content.Context;
import android.graphics.Bitmap;

import app.auth2.PdqFileHandle;
import app.cache.image.CacheFile;

import com.beltevik.lansator.AppController;
import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.viewer.internal.codec.SliceVideoDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

/**
 * Fetches the media files of one item (thumbnail, tween data, slice videos) from its base URL into
 * its cache folder and decodes the slices into the frame files the viewer shows; files already in
 * the cache are kept. Runs on the calling (worker) thread.
 */
public class LansatorRequest {

  public static final String CACHE_FOLDER = "lansators";

  public final FyuseData data;

  public LansatorRequest(Context context, LansatorDescriptor descriptor, FyuseData.LansatorDataListener listener) {
    data = new FyuseData(descriptor, true, listener);
    data.cacheDir = new File(new File(context.getCacheDir(), CACHE_FOLDER), descriptor.getId());
  }

  /** The load of data whose cache folder is set (a local capture's: its files are already there). */
  public LansatorRequest(FyuseData data) {
    this.data = data;
  }

  public FyuseData load() throws IOException {
    if (!data.cacheDir.isDirectory() && !data.cacheDir.mkdirs()) {
      throw new IOException("Cannot create " + data.cacheDir);
    }
    fetch(FyuseData.THUMB_FILE);
    fetch(FyuseData.TWEEN_FILE);
    for (int i = 0; i < data.getSliceCount(); i++) {
      fetch(FyuseData.sliceFileName(i));
    }
    decodeFrames();
    // the slices hold every frame of the item
    data.lowFrame = 0;
    data.highFrame = data.endIndex;
    data.setReady();
    return data;
  }

  /** Decodes each slice video into the frames it holds, one file per frame in the cache folder's frame store. */
  public void decodeFrames() throws IOException {
    PdqFileHandle store = new PdqFileHandle(data.cacheDir);
    store.open(PdqFileHandle.AccessMode.READ_WRITE, PdqFileHandle.OpenMode.NONE);
    try {
      int width = Math.max(data.width, 1);
      int height = Math.max(data.height, 1);
      SliceVideoDecoder decoder = null;
      for (int frame = 0; frame < data.getFrameCount(); frame++) {
        File slice = data.getSliceFile(frame);
        if (decoder == null || !decoder.video.equals(slice)) {
          decoder = new SliceVideoDecoder(slice);
        }
        Bitmap bitmap = decoder.nextFrame(width, height);
        if (data.getCacheFile(frame) != null) {
          continue;
        }
        try (OutputStream out = new CacheFile(store, frame, width, height, 0).openOutput()) {
          bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
      }
    } finally {
      store.close();
    }
  }

  public void fetch(String name) throws IOException {
    File file = data.getCacheFile(name);
    if (file.length() > 0) {
      return;
    }
    String base = data.descriptor.getUrl();
    HttpURLConnection connection = (HttpURLConnection)
        new URL(AppController.apiUrl(base.endsWith("/") ? base + name : base + "/" + name)).openConnection();
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode() + " for " + name);
      }
      // one part file per load: the same item may be loading for two views at once (a feed row and a gallery tile)
      File part = File.createTempFile(name, ".part", data.cacheDir);
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      }
      if (!part.renameTo(file)) {
        throw new IOException("Cannot store " + file);
      }
    } finally {
      connection.disconnect();
    }
  }
}
