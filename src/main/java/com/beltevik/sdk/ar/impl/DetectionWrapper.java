/*
 * Wraps a native detection record. Each instance accessor passes cPtr and this wrapper to a static
 * native method and returns the result unchanged. getSkeleton and getFaceLandmarks wrap the
 * returned handle in a new SkeletonWrapper marked as the owner. delete frees the record only while
 * cMemOwn is set and then zeroes the handle; finalize calls delete.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
public class DetectionWrapper {
  public transient long cPtr;
  /**
   * False unless the two-argument constructor sets it, so a wrapper built with the default
   * constructor never frees anything.
   */
  public transient boolean cMemOwn;

  public DetectionWrapper() {
    cPtr = 0;
  }

  /**
   * Passing false makes the wrapper borrow the handle: delete then only zeroes cPtr.
   */
  public DetectionWrapper(long cPtr, boolean cMemoryOwn) {
    this.cMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  /**
   * Returns 0 for null, the same value an empty or deleted wrapper holds.
   */
  public static long getCPtr(DetectionWrapper obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void finalize() {
    delete();
  }

  /**
   * Synchronized, and the flag is cleared before the native free, so an explicit delete and
   * finalize cannot free the record twice.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        delete(cPtr);
      }
      cPtr = 0;
    }
  }

  public  static final native long delete(long cPtr);
  /**
   * Each native accessor receives both the raw handle and the wrapper object.
   */
  public static final native int getFrameIndex(long counterPtr, DetectionWrapper jdetPtr);
  public static final native float getCenterX(long counterPtr, DetectionWrapper jdetPtr);
  public static final native float getCenterY(long counterPtr, DetectionWrapper jdetPtr);
  public static final native float getConfidence(long counterPtr, DetectionWrapper jdetPtr);
  public static final native int getId(long counterPtr, DetectionWrapper jdetPtr);
  public static final native double getTimestamp(long counterPtr, DetectionWrapper jdetPtr);
  public static final native String getLabel(long counterPtr, DetectionWrapper jdetPtr);

  //For Detector
  public  static final native float[] getBBox(long counterPtr, DetectionWrapper jdetPtr);

  //For Skeleton Extractor
  public static final native long getSkeleton(long counterPtr, DetectionWrapper jdetPtr);
  public static final native long getFaceLandmarks(long counterPtr, DetectionWrapper jdetPtr);
  public static final native boolean hasSkeleton(long counterPtr, DetectionWrapper jdetPtr);
  public static final native boolean hasFaceLandmarks(long counterPtr, DetectionWrapper jdetPtr);
  public static final native double getTorso2DLength(long counterPtr, DetectionWrapper jdetPtr);
  public static final native double getTorso3DLength(long counterPtr, DetectionWrapper jdetPtr);
  public static final native String[] getDetectedPoses(long counterPtr, DetectionWrapper jdetPtr);
  public static final native double[] getHeadOrientation(long counterPtr, DetectionWrapper jdetPtr);
  public static final native double[] getAccurateHeadOrientation(long counterPtr, DetectionWrapper jdetPtr);
  public static final native double[] getTorsoOrientation(long counterPtr, DetectionWrapper jdetPtr);



  /**
   * The accessors pass cPtr unchanged, including zero after delete, and do no Java-side check.
   */
  public float[] getBBox() {return  getBBox(cPtr,this); }
  public float getCenterX() {return getCenterX(cPtr,this);}
  public float getCenterY() {return getCenterY(cPtr,this);}
  public float getConfidence() {return getConfidence(cPtr,this);}
  public int getId() {return getId(cPtr,this);}
  public String getLabel() {return getLabel(cPtr,this);}
  public double getTimestamp() {return getTimestamp(cPtr,this);}
  public int getFrameIndex() {return getFrameIndex(cPtr,this);}

  /**
   * Every call creates a new SkeletonWrapper flagged as the owner of the returned handle.
   */
  public SkeletonWrapper getSkeleton(){return new SkeletonWrapper(getSkeleton(cPtr,this),true);}
  public SkeletonWrapper getFaceLandmarks(){ return new SkeletonWrapper(getFaceLandmarks(cPtr,this),true);}
  public boolean hasSkeleton(){return hasSkeleton(cPtr,this);}
  public boolean hasFaceLandmarks(){return hasFaceLandmarks(cPtr,this);}
  public double getTorso2DLength(){return getTorso2DLength(cPtr,this);}
  public double getTorso3DLength(){return getTorso3DLength(cPtr,this);}
  /**
   * Each call returns whatever array the native side produces.
   */
  public String[] getDetectedPoses(){return getDetectedPoses(cPtr,this);}
  public double[] getHeadOrientation(){return getHeadOrientation(cPtr,this);}
  public double[] getAccurateHeadOrientation(){return getAccurateHeadOrientation(cPtr,this);}
  public double[] getTorsoOrientation(){return getTorsoOrientation(cPtr,this);}

}
