package app.display;

import android.util.Log;

import app.lansator.control.MotionModel;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.util.AppUtils;

import com.beltevik.sdk.common.LansatorSDK;
import com.beltevik.sdk.common.Magic;

/**
 * Creates display maps; the native display map is used when it is enabled and available
 * in the LansatorSDK.
 */

public abstract class DisplayMapFactory {

    private static final String TAG = "BeltevikDisplayMap";

    /**
     * While this is false, createDisplayMap always returns null.
     */
    public static boolean nativeEnabled = false;

    /**
     * Creates a display map matching given lansator
     *
     * @param data provides necessary lansator info like dims, magic data
     * @param pos position between the start and end frame from 0 to 1, or negative to use the data's frame
     * @return a new built display map, or null if no native display map is available
     */
    public static MotionModel createDisplayMap(FyuseData data, float pos) {

        int width = data.width;
        int height = data.height;

        int frame = data.currentFrame;
        // pos picks a frame between the start and end frames, reversed when the capture is not
        // forward. With start 10, end 50 and pos 0.25, a forward capture gives frame 20 and a
        // reverse one gives frame 40.
        if (pos >= 0) {
            float normPos = data.magic.isForward() ? pos : 1 - pos;
            int range = data.magic.getEndFrame() - data.magic.getStartFrame();
            normPos = Math.max(0, Math.min(1, normPos));
            int offset = (int) (normPos * range);
            frame = data.magic.getStartFrame() + offset;

            // Both branches clamp to the range from max(firstFrame, startFrame) to getLastFrame.
            frame = AppUtils.clamp(frame,
                          Math.max(data.firstFrame, data.magic.getStartFrame()),
                          getLastFrame(data));
        } else {
            frame = AppUtils.clamp(frame,
                          Math.max(data.firstFrame, data.magic.getStartFrame()),
                          getLastFrame(data));
        }

        final Magic m = data.magic;
        MotionModel d = null;

        if (nativeEnabled) {
            try {
                Class<?> model = null;
                // The native class is loaded by name at runtime. Any loading or instantiation
                // failure leaves d null.
                if (LansatorSDK.getNativeVersion() != 0) {
                    model = Class.forName("com.beltevik.sdk.viewer.view.NativeDisplayMap");
                    Log.d(TAG, "Use NativeDisplayMap");
                }
                if (model != null) {
                    d = (MotionModel) model.newInstance();
                }
            } catch (ClassNotFoundException
                    | InstantiationException
                    | IllegalAccessException e) {
                // native display map not available
            }
        }

        if (d != null && m != null) {
            d.init(frame,
                   m.getSwipeDirectionX(),
                   m.getSwipeDirectionY(),
                   width,
                   height,
                   m.isLoopClosed(),
                   m.getCurvature());
            return d;
        }

        return null;
    }

    /**
     * A negative end frame means there is no end bound. With lastFrame 60, end 50 gives 50, and
     * end -1 gives 60.
     */
    public static int getLastFrame(FyuseData data) {
        int frame = data.lastFrame;
        return data.magic.getEndFrame() >= 0 ?
                Math.min(frame, data.magic.getEndFrame()) : frame;
    }

}
