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

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
 * passes frames through and its muxer makes what it wrote readable as a video of that many frames.
 */
public final class StandInCamera {

    static CameraCaptureSession session;
    static CaptureRequest request;
    static CameraCaptureSession.CaptureCallback callback;
    static Handler handler;
    static long frames;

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
        ShadowMediaCodec.addEncoder("stand-in.avc.encoder",
                new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
    }

    /** One camera frame: an image in every ImageReader target of the request, then its result. */
    static void frame() {
        long timestamp = ++frames;
        @SuppressWarnings("unchecked")
        Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
        for (Surface target : targets) {
            if (target.getClass().getName().startsWith(ShadowImageReader.class.getName())) {
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
        }
        CaptureRequest shot = request;
        CameraCaptureSession.CaptureCallback results = callback;
        handler.post(() -> results.onCaptureCompleted(session, shot, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, 20_000_000L)
                .set(CaptureResult.SENSOR_SENSITIVITY, 100)
                .build()));
    }

    /** The device's MP4 muxer: what it wrote is readable as a video of that many frames. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        static final Map<Long, String> paths = new ConcurrentHashMap<>();
        static final Map<Long, Integer> samples = new ConcurrentHashMap<>();
        @RealObject MediaMuxer real;

        @Implementation
        @Override
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            paths.put(ReflectionHelpers.getField(real, "mNativeObject"), path);
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size,
                long presentationTimeUs, int flags) {
            ShadowMediaMuxer.nativeWriteSampleData(handle, track, buffer, offset, size, presentationTimeUs, flags);
            samples.merge(handle, 1, Integer::sum);
        }

        @Implementation
        protected static void nativeStop(long handle) {
            ShadowMediaMuxer.nativeStop(handle);
            ShadowMediaMetadataRetriever.addMetadata(paths.get(handle),
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, String.valueOf(samples.getOrDefault(handle, 0)));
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
