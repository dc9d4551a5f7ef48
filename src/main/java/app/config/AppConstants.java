/*
 * Holds app-wide settings as static fields: file names, a default image size, a timeout, a retry
 * count, feature switches and the region. Only region is final. Every other field is a mutable
 * static that any code may reassign at runtime, so readers see whatever was written last.
 */
package app.config;

import app.lansator.core.ImageSize;

public class AppConstants {
  public static final Region region = Region.USA;
  public static ImageSize defaultSize = new ImageSize(1280, 720);
  public static String logArchiveExtension = ".logArch";
  public static String oldSessionFile = "session.old";
  public static String sessionLogFile = "session.log";
  public static String sessionZipFile = "session.zip";
  public static String miniImageFile = "mini.jpg";
  public static String thumbnail125File = "thumb_125x125.jpg";
  public static String thumbnailFile = "thumb.jpg";
  public static String lansatorFile = "lansator.fyu";
  public static String backgroundImageName = "background2";
  public static int timeoutMs = 3000;
  public static boolean enableGyroHints = true;
  public static boolean enableDebugOverlay = false;
  public static boolean enableTestMode = false;
  public static boolean enableAutoPlay = true;
  public static boolean enableLegacyMode = false;
  public static boolean enableTracing = false;
  public static int retryCount = 2;

  /**
   * Three possible regions; the final region field above is bound to USA and cannot be changed at
   * runtime.
   */
  public static enum Region {
    CHINA,
    USA,
    OTHER
  }
}
