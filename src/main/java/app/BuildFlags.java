package app;

/** Build-time feature switches. */
public class BuildFlags {
    /** The live wallpaper gallery is listed among the own galleries only when this is on. */
    public static boolean liveWallpaperEnabled = false;
}
