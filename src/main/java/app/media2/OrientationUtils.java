/*
 * Turns a sensor angle in degrees into a 0, 90, 180 or 270 step, and maps camera and display
 * angles to codes through ROTATION_MAP. On devices whose natural orientation is not landscape, the
 * steps are shifted a quarter turn. That natural orientation is measured from the default display
 * on first use and cached in naturalLandscape for all later calls.
 */
package app.media2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.beltevik.sdk.common.LansatorSDK;

public class OrientationUtils {
    /**
     * Indexed by angle divided by 90: 0 gives 1, 90 gives 0, 180 gives 3, 270 gives 2.
     */
    public static final int[] ROTATION_MAP = {1, 0, 3, 2};
    /**
     * Null until the first isNaturalLandscape call and never reset afterwards.
     */
    public static Boolean naturalLandscape = null;

    /**
     * -1 is returned unchanged. Otherwise each 90 degree sector is centred on a step, so on a
     * natural-landscape device 45 gives 0 and 46 gives 90. On other devices the result is one
     * quarter turn further, so 100 gives 180.
     */
    public static int getOrientationDegrees(int orientation) {
        if (orientation == -1) {
            return orientation;
        }
        if (isNaturalLandscape(LansatorSDK.getContext())) {
            if (orientation <= 45 || orientation > 315) {
                return 0;
            }
            if (orientation <= 135) {
                return 90;
            }
            if (orientation <= 225) {
                return 180;
            }
            return 270;
        } else if (orientation <= 45 || orientation > 315) {
            return 90;
        } else {
            if (orientation <= 135) {
                return 180;
            }
            if (orientation <= 225) {
                return 270;
            }
            return 0;
        }
    }

    public static int getCameraRotation(int deviceOrientation, int cameraOrientation) {
        if (deviceOrientation < 0 || cameraOrientation < 0) {
            return ROTATION_MAP[0];
        }
        // Example on a device that is not natural landscape: camera 90 plus device 270 minus 90 is
        // 270, index 3, code 2. On a natural-landscape device the sum 360 wraps to 0, giving code
        // 1.
        int orientation = (cameraOrientation + deviceOrientation) + (!isNaturalLandscape(LansatorSDK.getContext()) ? -90 : 0);
        if (orientation < 0) {
            orientation += 360;
        }
        if (orientation >= 360) {
            orientation -= 360;
        }
        return ROTATION_MAP[orientation / 90];
    }

    public static int getRotationForAngle(Integer angle) {
        // Null or negative angles give ROTATION_MAP[0], which is 1; for example, angle 0 on a
        // device that is not natural landscape becomes -90, then 270, then code 2.
        if (angle == null || angle < 0) {
            return ROTATION_MAP[0];
        }
        int angleF = angle + (!isNaturalLandscape(LansatorSDK.getContext()) ? -90 : 0);
        if (angleF < 0) {
            angleF += 360;
        }
        if (angleF >= 360) {
            angleF -= 360;
        }
        return ROTATION_MAP[angleF / 90];
    }

    /**
     * Only the first call measures; later calls return the cached value whatever context they
     * pass.
     */
    public static boolean isNaturalLandscape(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (naturalLandscape == null) {
            boolean isWideScreen = false;
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            if (((double) dm.widthPixels) / dm.heightPixels > 1.0d) {
                isWideScreen = true;
            }
            // At rotation 0 or 180 the screen's current shape is its natural shape; at 90 or 270
            // the axes are swapped, so the result is inverted. A 1920 by 1080 display at rotation
            // 90 gives false.
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    naturalLandscape = isWideScreen;
                    break;
                case Surface.ROTATION_90:
                    naturalLandscape = !isWideScreen;
                    break;
                case Surface.ROTATION_180:
                    naturalLandscape = isWideScreen;
                    break;
                case Surface.ROTATION_270:
                    naturalLandscape = !isWideScreen;
                    break;
            }
        }
        return naturalLandscape;
    }
}
