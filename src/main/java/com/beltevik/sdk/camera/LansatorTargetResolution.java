/*
 * Lists target capture resolutions, each with its pixel size and aspect. Within each aspect the
 * constants are declared from smallest to largest. fromSize maps a frame size to the largest
 * listed target with the same aspect and no more pixels than the frame. toSize converts a target
 * back to a FrameSize, and sortResolutions orders lists through ResolutionComparator.
 */
package com.beltevik.sdk.camera;

import android.util.Size;

import lib.capture.sdk.camera.ResolutionComparator;
import lib.capture.sdk.common.media.FrameSize;

import java.util.Collections;
import java.util.List;

public enum LansatorTargetResolution {
  TARGET_1136x640(1136, 640, LansatorTargetAspect.ASPECT_16x9),
  TARGET_854x640(854, 640, LansatorTargetAspect.ASPECT_4x3),
  TARGET_640x640(640, 640, LansatorTargetAspect.ASPECT_1x1),
  TARGET_1280x720(1280, 720, LansatorTargetAspect.ASPECT_16x9),
  TARGET_960x720(960, 720, LansatorTargetAspect.ASPECT_4x3),
  TARGET_720x720(720, 720, LansatorTargetAspect.ASPECT_1x1),
  TARGET_1920x1080(1920, 1080, LansatorTargetAspect.ASPECT_16x9),
  TARGET_1440x1080(1440, 1080, LansatorTargetAspect.ASPECT_4x3),
  TARGET_1080x1080(1080, 1080, LansatorTargetAspect.ASPECT_1x1),
  TARGET_2560x1440(2560, 1440, LansatorTargetAspect.ASPECT_16x9),
  TARGET_1920x1440(1920, 1440, LansatorTargetAspect.ASPECT_4x3),
  TARGET_1440x1440(1440, 1440, LansatorTargetAspect.ASPECT_1x1),
  TARGET_3840x2160(3840, 2160, LansatorTargetAspect.ASPECT_16x9),
  TARGET_2592x1944(2592, 1944, LansatorTargetAspect.ASPECT_4x3);

  public Size size;
  public LansatorTargetAspect aspect;

  LansatorTargetResolution(int w, int h, LansatorTargetAspect aspect) {
    this.size = new Size(w, h);
    this.aspect = aspect;
  }

  public static LansatorTargetResolution fromSize(FrameSize size) {
    final Size providedSize = new Size(size.width, size.height);
    // Scanning from the last constant finds the largest fitting target first: for 1920x1080 it
    // skips 3840x2160 and 2560x1440 as having too many pixels, then returns TARGET_1920x1080.
    for (int i = values().length - 1; i >= 0; i--) {
      final LansatorTargetResolution curTarget = values()[i];
      if (curTarget.matchesAspect(providedSize)) {
        if (curTarget.pixelCount() <= (providedSize.getWidth() * providedSize.getHeight())) {
          return curTarget;
        }
      }
    }
    // Reached when no target shares the frame's aspect, or when every target of that aspect is
    // larger than the frame.
    return null;
  }

  public static void sortResolutions(List<LansatorTargetResolution> list, boolean largestFirst) {
    Collections.sort(list, new ResolutionComparator(largestFirst));
  }

  public FrameSize toSize() {
    return new FrameSize(this.size.getWidth(), this.size.getHeight());
  }

  public boolean matchesAspect(final Size size) {
    final double selfRatio = (this.size.getWidth() * 1.0) / this.size.getHeight();
    final double otherRatio = (size.getWidth() * 1.0) / size.getHeight();
    // Ratios are compared after rounding to three decimals, so 1920/1080 and 16/9 both give 1778,
    // while 854/640 gives 1334 rather than the 1333 of 4/3.
    long selfRounded = Math.round(selfRatio * 1000.0);
    long otherRounded = Math.round(otherRatio * 1000.0);
    return (selfRounded == otherRounded);
  }

  public long pixelCount() {
    return this.size.getWidth() * this.size.getHeight();
  }

  @Override
  public String toString() {
    return "" + this.size.getWidth() + "x" + this.size.getHeight();
  }
}
