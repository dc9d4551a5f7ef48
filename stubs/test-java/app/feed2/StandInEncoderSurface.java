package app.feed2;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's graphics path into its video encoder (the host has no GPU, no buffer queues and no
 * input surface on its codecs): a producer posting to a SurfaceTexture waits, as with a queue of one buffer, until
 * the frame is drawn on, and each buffer swap on the GL surface
 * made over the encoder's input surface enters the encoder (StandInCamera's) as one frame; end of input ends its output.
 */
public final class StandInEncoderSurface {
    static volatile MediaCodec encoder;
    static volatile Surface input;
    static volatile EGLSurface inputGl;
    static volatile int posted;
    static volatile int drawn;

    /** A Surface over a SurfaceTexture that is listened to: posting waits until the frame is drawn on. */
    @Implements(Surface.class)
    public static class TextureSurface extends ShadowSurface {
        @Implementation
        @Override
        protected void unlockCanvasAndPost(Canvas canvas) {
            super.unlockCanvasAndPost(canvas);
            SurfaceTexture texture = getSurfaceTexture();
            if (texture == null || ReflectionHelpers.getField(texture, "mOnFrameAvailableHandler") == null) {
                return;
            }
            int frame = ++posted;
            long end = System.currentTimeMillis() + 2000;
            while (drawn < frame && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }
    }

    /** The encoder's input surface. */
    @Implements(MediaCodec.class)
    public static class InputSurfaceCodec extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            encoder = ReflectionHelpers.getField(this, "realCodec");
            input = new Surface();
            return input;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            queue(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /** A swap on the GL surface hands the drawn frame to the encoder. */
    @Implements(EGL14.class)
    public static class Gl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            if (window != null && window == input) {
                inputGl = surface;
            }
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            if (surface == inputGl) {
                queue(++drawn, 0);
            }
            return true;
        }
    }

    static void queue(int frame, int flags) {
        MediaCodec codec = encoder;
        List<Integer> free = ReflectionHelpers.getField(Shadow.extract(codec), "inputBuffersPendingQueuing");
        long end = System.currentTimeMillis() + 2000;
        while (free.isEmpty() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        int index = free.get(0);
        ByteBuffer in = codec.getInputBuffer(index);
        if (frame > 0) {
            in.putInt(frame);
        }
        codec.queueInputBuffer(index, 0, frame == 0 ? 0 : 4, frame * 100_000L, flags);
    }
}
