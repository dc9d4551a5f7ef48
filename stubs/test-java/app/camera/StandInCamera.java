/*
 * Imitates the device camera, H.264 encoder and MP4 muxer on the host, so what they produce is
 * fixed synthetic data rather than real captures or compressed video.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Handler;
import android.view.Surface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's camera and video encoder (the host has neither): the capture session
 * keeps the app's repeating request, and each {@link #frame()} writes one image into the app's
 * ImageReader surfaces and hands the app's callback the capture result of that image. Its encoder
 * passes frames through and its muxer writes them as an MP4 of that many frames.
 */
public final class StandInCamera {

    static CameraCaptureSession session;
    static CaptureRequest request;
    static CameraCaptureSession.CaptureCallback callback;
    static Handler handler;

    /** The device's H.264 encoder (up to 1920x1088): hands each input buffer out as its encoded frame. */
    public static void addEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setInteger(MediaFormat.KEY_WIDTH, 1920);
        format.setInteger(MediaFormat.KEY_HEIGHT, 1088);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("stand-in.avc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        int size = 1920 * 1088 * 3 / 2;
        // Each output buffer is a plain copy of its input frame, whereas a real AVC encoder
        // returns compressed H.264 data whose size varies from frame to frame.
        ShadowMediaCodec.addEncoder("stand-in.avc.encoder",
                new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
    }

    /** One camera frame: an image in every ImageReader target of the request, then its result. */
    static void frame() {
        long image = 0;
        @SuppressWarnings("unchecked")
        Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
        for (Surface target : targets) {
            if (target.getClass().getName().startsWith(ShadowImageReader.class.getName())) {
                target.unlockCanvasAndPost(target.lockCanvas(null));
                // the result shares its image's timestamp, which is the image's number in its reader
                image = ReflectionHelpers.<AtomicLong>getField(ReflectionHelpers.getField(target, "this$0"), "imageCount").get();
            }
        }
        long timestamp = image;
        CaptureRequest shot = request;
        CameraCaptureSession.CaptureCallback results = callback;
        // Exposure and sensitivity are fixed here, and the timestamp counts images; on a real
        // camera SENSOR_TIMESTAMP is in nanoseconds, and exposure and sensitivity follow its
        // exposure control.
        handler.post(() -> results.onCaptureCompleted(session, shot, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, 20_000_000L)
                .set(CaptureResult.SENSOR_SENSITIVITY, 100)
                .build()));
    }

    /**
     * The device's MP4 muxer: what it writes is an MP4 of that many frames (ftyp, the samples in
     * mdat, and a moov whose video track gives the frame size in tkhd and the sample sizes in stsz),
     * and readable as a video of that many frames.
     */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        static final Map<Long, String> paths = new ConcurrentHashMap<>();
        static final Map<Long, int[]> sizes = new ConcurrentHashMap<>();
        static final Map<Long, List<Integer>> samples = new ConcurrentHashMap<>();
        @RealObject MediaMuxer real;

        @Implementation
        @Override
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            long handle = ReflectionHelpers.getField(real, "mNativeObject");
            paths.put(handle, path);
            samples.put(handle, new ArrayList<>());
            FileOutputStream out = ReflectionHelpers.callStaticMethod(ShadowMediaMuxer.class, "getStream",
                    ClassParameter.from(long.class, handle));
            // ftyp, then the header of an mdat of 64-bit size, set when the muxer stops
            out.write(box("ftyp", "isom".getBytes(), new byte[4]));
            out.write(ByteBuffer.allocate(16).putInt(1).put("mdat".getBytes()).array());
        }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            List<String> names = Arrays.asList(keys);
            if (names.contains(MediaFormat.KEY_WIDTH)) {
                sizes.put(handle, new int[] {(Integer) values[names.indexOf(MediaFormat.KEY_WIDTH)],
                        (Integer) values[names.indexOf(MediaFormat.KEY_HEIGHT)]});
            }
            return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size,
                long presentationTimeUs, int flags) {
            ShadowMediaMuxer.nativeWriteSampleData(handle, track, buffer, offset, size, presentationTimeUs, flags);
            samples.get(handle).add(size);
        }

        @Implementation
        protected static void nativeStop(long handle) {
            ShadowMediaMuxer.nativeStop(handle);
            List<Integer> written = samples.get(handle);
            int[] size = sizes.getOrDefault(handle, new int[2]);
            ByteBuffer tkhd = ByteBuffer.allocate(84).putInt(0, 3).putInt(76, size[0] << 16).putInt(80, size[1] << 16);
            ByteBuffer stsz = ByteBuffer.allocate(12 + 4 * written.size()).putInt(8, written.size());
            for (int i = 0; i < written.size(); i++) stsz.putInt(12 + 4 * i, written.get(i));
            try (RandomAccessFile file = new RandomAccessFile(paths.get(handle), "rw")) {
                file.seek(24);
                file.writeLong(file.length() - 16);
                file.seek(file.length());
                // The moov written here holds only tkhd and stsz under trak, without boxes such as
                // mvhd, stts or stco that the platform's MediaMuxer writes, so sample timing and
                // offsets are not recorded.
                file.write(box("moov", box("trak", box("tkhd", tkhd.array()),
                        box("mdia", box("minf", box("stbl", box("stsz", stsz.array())))))));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaMetadataRetriever.addMetadata(paths.get(handle),
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, String.valueOf(written.size()));
        }

        static byte[] box(String type, byte[]... parts) {
            int length = 8;
            for (byte[] part : parts) length += part.length;
            ByteBuffer box = ByteBuffer.allocate(length).putInt(length).put(type.getBytes());
            for (byte[] part : parts) box.put(part);
            return box.array();
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject CameraCaptureSession real;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            session = real;
            StandInCamera.request = request;
            StandInCamera.callback = callback;
            StandInCamera.handler = handler;
            // Always returns 1 and starts no captures; a real session returns a new sequence ID
            // for each request and keeps capturing on its own until stopped, while here a capture
            // happens only when frame() is called.
            return 1;
        }
    }

    /** The image's planes (YUV 4:2:0, a grey ramp), as the camera writes them. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Image image;

        @Implementation
        protected Object[] nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long dataSpace) {
            int w = image.getWidth(), h = image.getHeight();
            ByteBuffer y = ByteBuffer.allocateDirect(w * h);
            for (int i = 0; i < w * h; i++) y.put(i, (byte) (i % w));
            ByteBuffer uv = ByteBuffer.allocateDirect(w * h / 2);
            for (int i = 0; i < w * h / 2; i++) uv.put(i, (byte) 128);
            Class<?> plane = ReflectionHelpers.loadClass(image.getClass().getClassLoader(),
                    "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object[] planes = (Object[]) java.lang.reflect.Array.newInstance(plane, 3);
            planes[0] = newPlane(plane, w, 1, y);
            planes[1] = newPlane(plane, w, 2, uv);
            planes[2] = newPlane(plane, w, 2, uv.duplicate());
            return planes;
        }

        private Object newPlane(Class<?> plane, int rowStride, int pixelStride, ByteBuffer buffer) {
            return ReflectionHelpers.callConstructor(plane,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, rowStride),
                    ClassParameter.from(int.class, pixelStride),
                    ClassParameter.from(ByteBuffer.class, buffer));
        }
    }
}
