/*
 * Checks one call of each vislib JNI wrapper, and of ColorHelper.toNV21, against fixed expected
 * values under Robolectric. The first two tests construct NativeDisplayMap before they touch any
 * other native class, so the library is loaded first. The magic-file test writes a Lansator to a
 * temp file and reads it back into a new object. The colour test passes a hand-built 2x2 Image
 * through toNV21 and compares the raw bytes.
 */
package beltevik.vislib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.Image;

import com.beltevik.sdk.camera.util.ColorHelper;
import com.beltevik.sdk.viewer.view.NativeDisplayMap;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The native stand-ins (stubs/native) loaded by the code's own System.loadLibrary calls, with one
 * call of each wrapper that a job uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class NativeStandInTest {

  @Test
  public void vislibWrappers() {
    // NativeDisplayMap's static block loads vislib_jni for the whole package.
    NativeDisplayMap map = new NativeDisplayMap();
    // With init given these arguments, a swipe of 3 maps to location 3, and a swipe of 20 comes
    // back as 9 rather than 20.
    map.init(0, 1, 0, 10, 100, false, 1f);
    assertEquals(3.0, map.getLocationFromSwipe(3, 0), 1e-9);
    assertEquals(9.0, map.getLocationFromSwipe(20, 0), 1e-9);

    LansatorRecordingLogic logic = new LansatorRecordingLogic(new LansatorRecordingLogic.Settings(),
        new LansatorRecordingLogic.SensorSynchronizationSettings(), new LansatorRecordingLogic.DebuggingSettings());
    // Two process calls are needed: the second result's stored_frame_counter is expected to be 2,
    // which counts both calls.
    logic.process(null, null, true);
    LansatorRecordingLogic.ProcessFrameResult frame = logic.process(null, null, true);
    assertEquals(LansatorRecordingLogic.ProcessFrameResult.Status.SUCCESS, frame.status);
    assertEquals(2, frame.frame_dropping_information.stored_frame_counter);
    // A rotation rate of PI/2 about the second axis. The first processIMU call at time 1.0 sets
    // the start, and the second at 2.0 reports progress 90, which is PI/2 times the 1.0 step
    // expressed in degrees.
    SensorEvent rotation = new SensorEvent();
    rotation.type = SensorEvent.Type.ROTATION_RATE;
    rotation.data = new double[] {0, Math.PI / 2, 0};
    rotation.timestamp = 1.0;
    logic.processIMU(rotation);
    rotation.timestamp = 2.0;
    assertEquals(90.0, logic.processIMU(rotation).rotation_status.progress, 1e-6);
    assertEquals(LansatorRecordingLogic.StopRecordingResult.Status.SUCCESS, logic.stopRecording().status);

    Lansator lansator = new Lansator();
    // An empty Lansator checked against /tmp yields an array of zero reported problems.
    assertEquals(0, LansatorValidator.validateUnprocessedLansator(lansator, "/tmp").length);
    LansatorDataBundle bundle = new LansatorDataBundle();
    bundle.setLansator(lansator);
    // Setting a Lansator on a new bundle makes its container type RECORDED.
    assertEquals(LansatorContainerType.RECORDED, bundle.getContainerType());
    bundle.delete();

    // Frame 0 read from this path gives a mesh with no point coordinates.
    assertEquals(0, MeshRendering.computeMeshDataForFrameId(0, "/tmp/isd_magic.dat").getMesh_point_coordinates().size());

    FloatVec frames = new FloatVec();
    // Asks for 12 frames spanning 0 to 22. The list gets exactly 12 entries and the last one is
    // 22, so the end value is included.
    new VideoExporter().selectFramesForTweenedVideoOfLength(12, 0, 22, frames);
    assertEquals(12, frames.size());
    assertEquals(22f, frames.get(11), 1e-6f);
  }

  @Test
  public void magicFileRoundTripsTheValues() throws Exception {
    new NativeDisplayMap(); // loads vislib_jni
    Lansator lansator = new Lansator();
    lansator.setUniqueDeviceID("device-1");
    lansator.setThumbnailIndex(7);
    lansator.setLoopClosed(true);
    lansator.setSelectedFilterID("tone \"A\"");
    lansator.getPlacemark().setLatitude(48.5f);
    lansator.getPlacemark().setPreferred_location("Caf\u00e9");
    File magic = File.createTempFile("lansator", ".magic");
    // Besides ints, booleans and floats, the values include an embedded quote and a non-ASCII
    // character. The round trip therefore also covers characters a text format must escape or
    // encode.
    assertTrue(lansator.saveToMagicFile(magic.getPath()));

    Lansator loaded = new Lansator();
    assertTrue(loaded.loadFromMagicFile(magic.getPath()));
    assertEquals(7, loaded.getThumbnailIndex());
    assertTrue(loaded.isLoopClosed());
    assertEquals("tone \"A\"", loaded.getSelectedFilterID());
    assertEquals(48.5f, loaded.getPlacemark().getLatitude(), 0f);
    assertEquals("Caf\u00e9", loaded.getPlacemark().getPreferred_location());
    // The device id is compared with what the saved object reports, not with the literal passed
    // in, so whatever setUniqueDeviceID keeps is what must come back.
    assertEquals(lansator.getUniqueDeviceID(), loaded.getUniqueDeviceID());
  }

  @Test
  public void colorHelperInterleavesVAfterY() {
    // Four Y bytes, then one U sample (5) and one V sample (6). NV21 puts all Y first and then
    // interleaves V before U, giving 1,2,3,4,6,5.
    byte[] nv21 = ColorHelper.toNV21(new YuvImage(new byte[] {1, 2, 3, 4}, new byte[] {5}, new byte[] {6}));
    assertArrayEquals(new byte[] {1, 2, 3, 4, 6, 5}, nv21);
  }

  /** A 2x2 YUV 420 image with one chroma sample per plane. */
  static class YuvImage extends Image {
    final Plane[] planes;

    YuvImage(byte[] y, byte[] u, byte[] v) {
      // The Y row stride of 2 equals the image width, and each chroma plane holds a single sample
      // with stride 1.
      planes = new Plane[] {new BytePlane(y, 2), new BytePlane(u, 1), new BytePlane(v, 1)};
    }

    @Override public int getFormat() { return 35; }
    /**
     * The 2x2 size is what makes the Y plane four bytes and each chroma plane one byte.
     */
    @Override public int getWidth() { return 2; }
    @Override public int getHeight() { return 2; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() {}
  }

  static class BytePlane extends Image.Plane {
    final ByteBuffer buffer;
    final int rowStride;

    BytePlane(byte[] bytes, int rowStride) {
      // wrap gives a buffer at position 0 whose limit is the array length, so readers see every
      // byte passed in.
      buffer = ByteBuffer.wrap(bytes);
      this.rowStride = rowStride;
    }

    @Override public int getRowStride() { return rowStride; }
    @Override public int getPixelStride() { return 1; }
    @Override public ByteBuffer getBuffer() { return buffer; }
  }
}
