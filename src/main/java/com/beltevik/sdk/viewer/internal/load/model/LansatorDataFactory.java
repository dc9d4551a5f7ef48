/*
 * Builds FyuseData objects for the viewer from a descriptor, from a JSON stream parsed into a
 * LansatorRecord, or by copying an existing instance.
 */
package com.beltevik.sdk.viewer.internal.load.model;

import app.json.JsonStreamReader;
import app.model2.LansatorRecord;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

import com.beltevik.sdk.common.ext.LansatorDescriptor;

import java.io.InputStream;

import org.json.JSONObject;

public class LansatorDataFactory {
  public final JsonStreamReader jsonReader = new JsonStreamReader();

  /**
   * The copy keeps the loaded, ready and flipped flags and points back to the source as its
   * parent, while the source's own parent link is cleared, so the chain is at most one level deep.
   */
  public FyuseData copy(FyuseData lansatorData, boolean preload, FyuseData.LansatorDataListener listener) {
    if (lansatorData.parent != null) {
      lansatorData.parent = null;
    }
    FyuseData copy = new FyuseData(lansatorData.descriptor, preload, listener);
    copy.loaded = lansatorData.loaded;
    copy.ready = lansatorData.ready;
    copy.flipped = lansatorData.flipped;
    copy.parent = lansatorData;
    return copy;
  }

  public FyuseData load(InputStream stream, boolean preload, final FyuseData.LansatorDataListener listener) throws Exception {
    if (stream != null) {
      JSONObject json = (JSONObject) jsonReader.readJsonObject(stream);
      return create(new LansatorRecord(json), preload, listener);
    }
    // A null stream yields null instead of an exception.
    return null;
  }

  public FyuseData create(LansatorDescriptor descriptor, boolean preload, FyuseData.LansatorDataListener listener) {
    return new FyuseData(descriptor, preload, listener);
  }
}
