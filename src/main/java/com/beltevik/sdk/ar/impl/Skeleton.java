/*
 * Builds a plain Java snapshot of one detected person from a DetectionWrapper. The track id and
 * bounding box are always copied. If the wrapper carries a skeleton, each native joint is copied
 * into a SkeletonJoint named from jointNames by index, along with pose names, orientations and
 * torso lengths. If it carries face landmarks, they are copied the same way and hasFace is set.
 * Head orientations are taken only when their four components are not all zero, so otherwise the
 * preallocated zero arrays remain.
 */
package com.beltevik.sdk.ar.impl;

import android.util.Log;

import proguard.KeepNative;

/**
 * A skeleton representing a detected person
 */
@KeepNative
public class Skeleton {

  /**
   * Joint i of the native skeleton gets jointNames[i], so index 0 is "RAnk" and index 16 is
   * "LEye"; the last four names are used only by skeletons with more than 16 joints.
   */
  public final String[] jointNames = {"RAnk", "RKne", "RHip", "LHip", "LKne", "LAnk", "Pelv",
      "Thrx", "Neck", "Head", "RWri", "RElb", "RSho", "LSho", "LElb", "LWri", "LEye", "REye",
      "LEar", "REar"};

  /**
   * Static, so one flag switches the constructor's logging for every instance.
   */
  public static boolean VERBOSE = false;
  public String[] poseNames;
  public int trackId;
  public boolean hasFace = false;
  public SkeletonJoint[] faceLandmarks;
  public SkeletonJoint[] joints;
  /**
   * These arrays start as zeros, so readers see zero vectors rather than null when the wrapper has
   * no skeleton or face data.
   */
  public double[] torsoOrientation = new double[3];
  public double[] headOrientation = new double[4];
  public float[] boundingBox = new float[4];
  public boolean extended;
  public double torso2DLength;
  public double torso3DLength;

  public double[] accurateHeadOrientation = new double[4];

  public Skeleton(){}

  public Skeleton(DetectionWrapper wrapper) {

    trackId = wrapper.getId();
    boundingBox = wrapper.getBBox();
    if (VERBOSE)
      Log.i("Skeleton", "checking for skeleton");
    if (wrapper.hasSkeleton()) {
      if (VERBOSE)
        Log.i("Skeleton", "skeleton found");
      poseNames = wrapper.getDetectedPoses();
      SkeletonWrapper skeletonWrapper = wrapper.getSkeleton();
      // The joint array length follows the native size, and each joint is copied field by field
      // through its wrapper handle.
      joints = new SkeletonJoint[skeletonWrapper.size()];
      if (VERBOSE)
        Log.i("Skeleton", "skeleton has " + skeletonWrapper.size() + " joints");
      for (int i = 0; i < skeletonWrapper.size(); ++i) {
        SkeletonJointWrapper lJoint = skeletonWrapper.get(i);
        joints[i] = new SkeletonJoint();
        joints[i].position = lJoint.getPosition();
        joints[i].inferred = lJoint.isInferred();
        joints[i].visible = lJoint.isValid();
        joints[i].hasValidDepth = lJoint.hasValidDepth();
        joints[i].name = jointNames[i];
      }
      // A 20-joint skeleton gives true, while a 16-joint one gives false and leaves
      // headOrientation at zeros.
      extended = skeletonWrapper.size() > 16;
      torsoOrientation = wrapper.getTorsoOrientation();
      // getHeadOrientation is called twice: once for the non-zero test and once for the stored
      // value.
      if (extended && normGreaterThanZero(wrapper.getHeadOrientation())) {
        headOrientation = wrapper.getHeadOrientation();
      }
      torso2DLength = wrapper.getTorso2DLength();
      torso3DLength = wrapper.getTorso3DLength();
    }
    if (wrapper.hasFaceLandmarks()) {
      SkeletonWrapper faceWrapper = wrapper.getFaceLandmarks();
      faceLandmarks = new SkeletonJoint[faceWrapper.size()];
      for (int i = 0; i < faceWrapper.size(); ++i) {
        SkeletonJointWrapper lJoint = faceWrapper.get(i);
        faceLandmarks[i] = new SkeletonJoint();
        faceLandmarks[i].position = lJoint.getPosition();
        faceLandmarks[i].inferred = lJoint.isInferred();
        faceLandmarks[i].visible = lJoint.isValid();
        faceLandmarks[i].hasValidDepth = lJoint.hasValidDepth();
        // Face landmarks have no name table, so they are named by index: "Face0", "Face1", and so
        // on.
        faceLandmarks[i].name = "Face" + i;
      }
      hasFace = true;
      if (normGreaterThanZero(wrapper.getAccurateHeadOrientation())) {
        accurateHeadOrientation = wrapper.getAccurateHeadOrientation();
      }
    }
  }

  /**
   * Reads exactly four components, so the vector must have at least length 4. For example,
   * [0,0,0,1] gives norm 1 and returns true, while all zeros give 0 and return false.
   */
  private boolean normGreaterThanZero(double[] vector) {
    double norm = (vector[0] * vector[0]) + (vector[1] * vector[1]) + (vector[2] * vector[2] + (vector[3] * vector[3]));
    norm = Math.sqrt(norm);
    return norm > 0.0;
  }
}
