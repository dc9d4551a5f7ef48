/*
 * Computes, for a playback position, the two stored frames to blend, with their weights and affine
 * transforms, by wrapping a native FrameBlender. The constructor reads the tweening data file from
 * a lansator directory and takes camera and processed sizes from a LansatorClass, either passed in
 * or read from that directory. It sets the success flag only when the native setup succeeds and
 * all four sizes are positive. queryBlendingInfoForFrameId reads fc_, which is assigned only when
 * the tweening file exists, so loadedSuccessfully should be checked first.
 */
package com.beltevik.lansator;

import beltevik.vislib.CVTransform;
import beltevik.vislib.FrameBlender;
import beltevik.vislib.TransformationParameters;
import beltevik.vislib.VislibJavaHelper;

import java.io.File;

import org.opencv.core.Size;

/**
 * Class facilitating playback by calculating necessary blending information for each frame.
 */
public class BeltevikFrameBlender {


    /**
     * True only after the constructor's native setup and size checks have passed; setLoopClosed
     * does nothing while it is false.
     */
    private boolean worked_ = false;

    static {
        // The static block runs when the class is initialized, before any instance field
        // initializer, so the native library is loaded before frame_blender_ is constructed.
        System.loadLibrary("vislib_jni");
    }

    /**
     * Reads six transform entries: entries 0, 1 and 2 become a, c and tx, and entries 3, 4 and 5
     * become b, d and ty, so the values are taken as the two rows [a c tx] and [b d ty].
     */
    static public CGHelpers.CGAffineTransform matToCGAffine(TransformationParameters params, Size image_size) {
        CGHelpers.CGAffineTransform transform = new CGHelpers.CGAffineTransform();
        CVTransform cv_transform = VislibJavaHelper.getTransformForParameters(params);

        transform.a = cv_transform.getTransform().get(0);
        transform.b = cv_transform.getTransform().get(3);
        transform.tx = cv_transform.getTransform().get(2);
        transform.c = cv_transform.getTransform().get(1);
        transform.d = cv_transform.getTransform().get(4);
        transform.ty = cv_transform.getTransform().get(5);

        return transform;
    }

    /**
     * A missing tweening file leaves fc_ unset and worked_ false, but the object is still
     * constructed, so failure shows only through loadedSuccessfully.
     */
    BeltevikFrameBlender(String directory, LansatorClass fc_use)
    {
        String tweening_file = directory + File.separator + GlobalConstants.g_TWEENING_DATA_FILE;
        File f = new File(tweening_file);
        if (!f.exists()) {
            DLog.i("BeltevikFrameBlender::initialize", "tweening file didn't exist. Returning null.");
        } else {

            if( fc_use == null )
            {
                fc_ = new LansatorClass();
                fc_.readFromFilePath(directory);
            }
            else
            {
                fc_ = fc_use;
            }

            boolean rVal = frame_blender_.setTweeningFileAndSizes(tweening_file, (int)fc_.getCameraSize().width, (int)fc_.getCameraSize().height,
                    (int)fc_.getProcessedSize().width, (int)fc_.getProcessedSize().height, -1 );
            // All four sizes must be positive and the native call must succeed; for example, a
            // 1280x720 camera size with a 0x0 processed size fails even when rVal is true.
            if(!((fc_.getProcessedSize().width > 0 && fc_.getProcessedSize().height > 0 && fc_.getCameraSize().width > 0
                    && fc_.getCameraSize().height > 0) & rVal)) {
                DLog.i("BeltevikFrameBlender::initialize", "failed to set directory. Returning null.");

            } else {

                worked_ = true;
                frame_blender_.setIndexingOffset(fc_.getStabilizationDataFrameOffset());
                frame_blender_.setLoopClosed( fc_.isLoopClosed(), fc_.getStartFrame(), fc_.getEndFrame());
            }
        }
    }

    public boolean loadedSuccessfully()
    {
        return worked_;
    }

    public BlendingInformation queryBlendingInfoForFrameId(float frame_id) {
        BlendingInformation blend_info = null;

        int[] frame_id_0 = new int[1];
        float[] alpha_0 = new float[1];
        TransformationParameters transform_0 = new TransformationParameters();

        int[] frame_id_1 = new int[1];
        float[] alpha_1 = new float[1];
        TransformationParameters transform_1 = new TransformationParameters();

        // When the native query returns false, no BlendingInformation is built and the method
        // returns null.
        if( frame_blender_.queryBlendingInfoForFrameId(frame_id, frame_id_0, alpha_0, transform_0, frame_id_1, alpha_1, transform_1) ) {
            blend_info = new BlendingInformation();
            blend_info.frame_id_0 = frame_id_0[0];
            blend_info.alpha_0 = alpha_0[0];
            blend_info.transform_0 = BeltevikFrameBlender.matToCGAffine(transform_0, fc_.getProcessedSize());

            blend_info.frame_id_1 = frame_id_1[0];
            blend_info.alpha_1 = alpha_1[0];
            blend_info.transform_1 = BeltevikFrameBlender.matToCGAffine(transform_1, fc_.getProcessedSize());
        }

        return blend_info;
    }

    public void setLoopClosed(boolean p_closed) {
        if(worked_) {
            frame_blender_.setLoopClosed(p_closed, fc_.getStartFrame(), fc_.getEndFrame());
        }
    }

    public void setStabilizedMJPEG(boolean p_stabilized) {
        frame_blender_.setStabilizedMJPEG( p_stabilized );
    }

    private LansatorClass fc_;

    private FrameBlender frame_blender_ = new FrameBlender();
}
