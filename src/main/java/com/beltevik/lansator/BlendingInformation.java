/*
 * Package-visible fields pair each of the two frame ids with its own alpha and affine transform.
 */
package com.beltevik.lansator;

/**
 * Blending information for two frames.
 */

public class BlendingInformation {
    int frame_id_0;
    int frame_id_1;
    float alpha_0;
    float alpha_1;
    CGHelpers.CGAffineTransform transform_0;
    CGHelpers.CGAffineTransform transform_1;
}
