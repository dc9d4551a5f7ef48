package app.lansator.core;

import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.ARAndroidImageSource;
import com.beltevik.sdk.common.ext.LansatorCameraFrame;

import java.util.HashMap;

/**
 * Structure for keyframe specific data.
 * <p>
 * Holds typed fields for the frame model and camera frame while still allowing fields to be
 * looked up via {@code String} keys.
 */
public class FrameData extends HashMap<String, Object> {

    public ARAndroidFrameModel frameModel;
    public LansatorCameraFrame cameraFrame;

    /**
     * When the model carries an image, cameraFrame is the image source's parent, cast to
     * LansatorCameraFrame. Without an image it stays null.
     */
    public FrameData(ARAndroidFrameModel frameModel) {
        this.frameModel = frameModel;
        ARAndroidImageSource imageSource = frameModel.getImage();
        if (imageSource != null) {
            cameraFrame = (LansatorCameraFrame) imageSource.getParent();
        }
    }

    public FrameData(LansatorCameraFrame cameraFrame) {
        this.cameraFrame = cameraFrame;
    }

    /**
     * Deletes the frame model only when one is set; a FrameData built from a camera frame alone
     * deletes nothing.
     */
    @Override
    public void finalize() {
        clear();
        cameraFrame = null;
        if (frameModel != null) {
            frameModel.delete();
        }
        frameModel = null;
    }
}
