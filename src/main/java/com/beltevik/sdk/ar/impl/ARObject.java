package com.beltevik.sdk.ar.impl;

/**
 * An object the AR engine detected in a frame, as ARAndroidFrameModel.getObjects hands it out.
 */
public class ARObject {
  public final DetectionWrapper detection;

  public ARObject(DetectionWrapper detection) {
    this.detection = detection;
  }
}
