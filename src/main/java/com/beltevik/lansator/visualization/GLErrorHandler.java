package com.beltevik.lansator.visualization;

/**
 * GL Error handler that may not do very much in release builds.
 */
public class GLErrorHandler {

  /**
   * Each check has an empty body, so calling it has no effect.
   */
  static public void checkFramebufferStatus() {
  }

  static public void checkLinkStatus(int program) {
  }

  static public void checkOpenGlErrors() {
  }
};
