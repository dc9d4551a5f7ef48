/*
 * Mutable static switches shared across the app. StartupTask overwrites useGyroForVisualization
 * and useAccelerometer at launch, so their initial values matter only before that.
 */
package app.config;

public class FeatureFlags {
  public static boolean isRecording = false;
  public static boolean isPaused = false;
  public static boolean isGyroEnabled = true;
  public static boolean isDebugMode = false;
  public static boolean isAutoRotate = true;
  public static boolean isMuted = false;
  public static boolean isOfflineMode = false;
  public static boolean useGyroForVisualization = true;
  public static boolean useAccelerometer = true;
}
