package com.beltevik.sdk.ar.impl;

/**
 * One joint or face landmark of a Skeleton, copied out of its SkeletonJointWrapper.
 */
public class SkeletonJoint {
  public double[] position;
  public boolean inferred;
  public boolean visible;
  public boolean hasValidDepth;
  public String name;
}
