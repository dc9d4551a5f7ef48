package com.beltevik.sdk.viewer;

/**
 * Defines different quality settings for the lansator playback view.
 */

public enum Quality {
  LOW_RES(360),
  MEDIUM_RES(720),
  HIGH_RES(1080);

  public int maxHeight;

  Quality(int height) {
    maxHeight = height;
  }

  /**
   * @param usableWidth  Width of the viewport
   * @param usableHeight Height of the viewport
   * @return Expected width of the lansator
   */
  public int fitWidth(int usableWidth, int usableHeight) {
    // Non-positive sizes return 0, which also keeps the divisions below from dividing by zero.
    if (usableWidth <= 0 || usableHeight <= 0) {
      return 0;
    }

    if (usableHeight < usableWidth) {  // Landscape
      if (usableHeight > maxHeight) {
        return maxHeight;
      } else {
        return usableHeight;
      }
    } else {
      // Square and portrait viewports land here, e.g. MEDIUM_RES at 1080x1920 gives 720*1920/1080
      // = 1280.
      int longestWidth = maxHeight * usableHeight / usableWidth;
      if (usableHeight > longestWidth) {
        return longestWidth;
      } else {
        return usableHeight;
      }
    }
  }

  /**
   * @param usableWidth  Width of the viewport
   * @param usableHeight Height of the viewport
   * @return Expected height of the lansator
   */
  public int fitHeight(int usableWidth, int usableHeight) {
    if (usableWidth <= 0 || usableHeight <= 0) {
      return 0;
    }

    if (usableWidth < usableHeight) {  // Portrait
      if (usableWidth > maxHeight) {
        return maxHeight;
      } else {
        return usableWidth;
      }
    } else {
      // For example MEDIUM_RES at 1920x1080 gives 720*1920/1080 = 1280, and a 1000x1000 viewport
      // gives 720.
      int longestHeight = maxHeight * usableWidth / usableHeight;
      if (usableWidth > longestHeight) {
        return longestHeight;
      } else {
        return usableWidth;
      }
    }
  }
}
