/*
 * Loads the native library vislib_jni when the class is first initialized, and holds the app-wide
 * configuration that other classes read by static reference: capture resolutions, frame and slice
 * limits, file names, stabilization weights, encoder settings, network timeouts, cache sizes and
 * login switches. Each static final primitive or String set from a constant expression is a
 * compile-time constant that the compiler copies into every class that reads it. Reading only such
 * constants therefore does not initialize this class, and changing one needs the reading classes
 * to be recompiled. The non-final fields and the CGSize objects are live shared state that any
 * class can reassign while the app runs.
 */
package com.beltevik.lansator;

public class GlobalConstants {

  static {
    // Runs once, when the JVM initializes this class. That happens the first time a non-constant
    // member is touched, such as a CGSize field or a non-final field, and not when only an inlined
    // constant is read. If the library cannot be found, System.loadLibrary throws
    // UnsatisfiedLinkError and the class fails to initialize. The static block comes before every
    // field initializer in the source, so the library is loaded before any CGSize object below is
    // constructed.
    System.loadLibrary("vislib_jni");
  }

  /**
   * The final boolean flags here and below are compile-time constants, so a branch guarded by one
   * that is false can be left out of the compiled code altogether; setting one to true takes a
   * rebuild and not a runtime change.
   */
  public static final boolean DEBUG = false;
  /**
   * (long)1e9 is exactly 1,000,000,000. Because this operand is a long, products such as 240 *
   * ONE_SECOND_NS further down are computed in 64-bit arithmetic and cannot overflow int.
   */
  private static final long ONE_SECOND_NS = (long)1e9;
  private static final int ONE_SECOND_MS = 1000;
  public static final long MAX_FRAMES_PER_LANSATOR = 750;
  /**
   * A non-static inner class holding only constant floats, which Java allows in inner classes; the
   * fields are package-private, so only code in this package can read them, for example as
   * GlobalConstants.DISPLAY_RESOLUTION.width, which gives 1280.
   */
  public class DISPLAY_RESOLUTION {
    static final float width = 1280;
    static final float height = 1920;
  }

  // feature flags
  public static final boolean ERASE_GUIDES = false;

  /**
   * Completion switches fixed at build time; like DEBUG, they can only be changed by editing the
   * source and rebuilding.
   */
  public static final boolean isDirectMessagingFinished = false;
  public static final boolean isNativeImageCodePathFinished = true;
  public static final boolean isVideoExportFinished = true;

  public final static int USE_IMAGE_MOTION_AS_A_CUE = 1;

  // for api
  public static final int LANSATOR_ID_MAX_LENGTH = 16;
  /**
   * With LANSATOR_ID_MAX_LENGTH this gives an ID length bound of 10 to 16 characters; whether each
   * end is inclusive depends on the comparison made by the caller.
   */
  public static final int LANSATOR_ID_MIN_LENGTH = 10;

  // Use these to enable various debug output
  public static final boolean VERBOSE_DPA_PRIORITIES = false;
  public static final boolean DESCRIBE_THREADING = false;
  public static final boolean DESCRIBE_RENDER_PATH = false;

  public static final int LOCATION_REQUEST_CODE = 102;
  public static final int CAMERA_REQUEST_CODE = 101;
  public static final int FB_REAUTH_ACTIVITY_CODE = 400;
  public static final int SHARE_RETURN_CODE = 22937;
  public static final int FACEBOOK_SHARE_RETURN_CODE = 22938;

  public static final boolean VERBOSE_INFLATES = false;
  /**
   * A 10 ms interval works out to at most 100 motion-data reads per second.
   */
  public static final int g_MOTION_DATA_HANDLING_INTERVAL_MS = 10; //smallest frequency with which motion data will be read from imu

  /**
   * These CGSize fields are neither final nor compile-time constants, so they are read when the
   * program runs, and a reassignment made anywhere is seen by every later reader.
   */
  public static CGSize g_PROCESSED_IMAGE_RESOLUTION_HIGH = new CGSize(1280, 720);
  public static CGSize g_IMAGE_RESOLUTION_FRONT_CAMERA = new CGSize(1280, 720);
  public static CGSize g_PROCESSED_IMAGE_RESOLUTION_LOW = new CGSize(1136, 640);

  public static CGSize g_RAW_IMAGE_RESOLUTION_HIGH = new CGSize(1920, 1088);

  public static CGSize g_RAW_IMAGE_RESOLUTION_LOW = new CGSize(1280, 720);
  /**
   * The frame limits below fix ranges as pairs: 3 to 75 frames per slice, 5 to 300 frames, and at
   * most 10 slices.
   */
  public static final int g_NUM_FRAMES_TO_CROP = 3;

  //min and max slice size
  public static final int g_MIN_NUM_FRAMES_PER_SLICE = 3;
  /**
   * 75 frames per slice times the 10 slices allowed below gives 750, matching
   * MAX_FRAMES_PER_LANSATOR.
   */
  public static final int g_MAX_NUM_FRAMES_PER_SLICE = 75;
  public static final int g_MIN_NUMBER_FRAMES = 5;
  public static final int g_MAX_NUMBER_FRAMES = 300;
  public static final int g_MAX_NUM_SLICES_PER_LANSATOR = 10;

  // size of the write queue in frames
  public static final int SIZE_OF_WRITE_QUEUE_FRAMES = 16;

  /**
   * The check-fail limit and the sleep time give 5 × 0.01 = 0.05 of total waiting, in whatever
   * unit the caller treats the sleep time as.
   */
  public static int g_MAX_READY_FOR_MORE_MEDIA_DATA_CHECK_FAILS = 5;
  public static float g_READY_FOR_MORE_MEDIA_DATA_SLEEP_TIME = 0.01f;
  public static int g_CAMERA_FPS_INDICATOR_FRAME_WINDOW_SIZE = 100;

  /** Files. **/
  public static String g_GLOBAL_SETTINGS = "settings.xml";
  public static String g_TILTS_ARCHIVED_FILE_EXTENSION = ".dbArch";
  public static String g_LOGS_ARCHIVED_FILE_EXTENSION = ".logArch";
  public static String g_LAST_SESSION_LOG_FILE = "session.old";
  public static String g_SESSION_LOG_FILE = "session.log";
  public static String g_SESSION_ZIP_FILE = "session.zip";
  public static String g_SESSION_ENCRYPTED_FILE = "session.magic";

  // lansator file structure
  public static String LANSATOR_FILTERS_FILE = "filters.dat";
  public static String g_THUMBNAIL_MINI = "mini.jpg";
  public static String g_THUMBNAIL_SMALL = "thumb_125x125.jpg";
  public static String g_FULLSIZE_THUMBNAIL = "thumb_full.jpg";
  public static String g_THUMBNAIL = "thumb.jpg";
  public static String g_LANSATOR_MAGIC = "lansator.magic";
  public static String g_LANSATOR_PLACEMARK_XML = "lansator_placemark.xml";
  public static String g_LANSATOR_RAW = "lansator_raw.mp4";
  public static String g_LANSATOR_OFFSETS = "offsets.dat";
  public static String g_LANSATOR_MOTION = "motion.dat";
  //File to track frames done processing real time
  public static String g_LANSATOR_REALTIME_PROGRESS = "progress.dat";
  //Lansator full container
  public static String g_LANSATOR_CONTAINER = "lansator.fyu";

  public static String g_OUTPUT_STABILIZATION_DATA = "os_magic.dat";
  public static String g_INTERMEDIATE_STABILIZATION_DATA = "isd_magic.dat";
  public static String g_TWEENING_DATA_FILE = "tween.magic";
  public static String g_LANSATOR_MJPEG = "lansator_mjpeg.mp4";
  public static String g_LANSATOR_MJPEG_INDEX = "lansator_mjpeg.idx";
  public static String g_LANSATOR_DROPPED_FRAMES_ONLINE = "lansator_dropped_frames.dat";
  public static String g_LANSATOR_MJPEG_PREFIX = "lansator_mjpeg";
  public static String g_LANSATOR_H264 = "lansator_h264.mp4";
  public static String g_LANSATOR_H264_PREFIX = "lansator_h264";
  public static String g_EXPORT_FILENAME = "lansator_export_";
  /**
   * Pattern for String.format; %d takes an integer, so 2 gives "lansator_h264_2.mp4".
   */
  public static String g_SERVER_H264_PATTERN = "lansator_h264_%d.mp4";
  public static String g_LANSATOR_SUPER_PIXELS = "superpixels.dat";
  public static String g_LOGIN_LANSATOR = "background";
  public static String g_UPLOAD_THUMB = "upload_thumb.jpg";
  public static String g_PROCESSING_QUEUE = "processing_queue.info";

  // Debug

  public static final boolean VERBOSE_ASYNC_TASKS = false;

  public static boolean g_SHOW_DEBUG_IN_STABILIZED_MOVIE = false;
  public static boolean g_WRITE_MJPEG_LANSATOR_USING_GPU = true;

  //camera types
  public static String g_FRONT_CAMERA_PRESET = "AVCaptureSessionPreset1280x720";
  public static String g_FRONT_CAMERA_PRESET_IPHONE4 = "AVCaptureSessionPreset640x480";

  //stabilization percentages
  public static float g_FRAME_PROCESSING_PERCENTAGE_WEIGHT = 1.0f / 1.0f;
  /**
   * The stage weights evaluate to 1.0, 0.1, 0.1, 0.2, 0.1, 0.75 and 0.05, which sum to 2.3 rather
   * than 1, so any progress fraction built from them depends on how the caller normalizes them.
   */
  public static float g_COMPUTE_TRACKS_PERCENTAGE_WEIGHT = 1.0f/10.0f;
  public static float g_COMPUTE_TRANFORMATIONS_PERCENTAGE_WEIGHT = 1.0f/10.0f;
  public static float g_COMPUTE_STABILIZATION_PERCENTAGE_WEIGHT = 2.0f/10.0f;
  public static float g_COMPUTE_GLOBAL_SCALE_PERCENTAGE_WEIGHT = 1.0f/10.0f;
  public static float g_APPLY_STABILIZATION_PERCENTAGE_WEIGHT = 1.5f/2.0f;
  public static float g_STORING_DATA_PERCENTAGE_WEIGHT = 1.0f/20.0f;

  // online pre-processing knob
  public static boolean g_APPLY_FACE_DETECTION_FOR_STABILIZATION = false;
  //file name to indicate processing of a lansator in is ongoing
  public static String g_PROCESSING_INDICATOR_FILE = "lansator.processing";

  //offline processing
  //width for postprocessing
  public static int g_POST_PROCESSING_WIDTH = 320;
  public static boolean g_APPLY_FULL_OFFLINE_PROCESSING = false;
  public static boolean g_REMOVE_FRAMES_IN_POST_PROCESSING = false;

  //constants for video smoothing
  public static int g_STABILIZATION_SMOOTHING_ITERATIONS = 200;
  public static int g_STABILIZATION_SMOOTHING_RANGE = 1;
  public static int g_MAX_STABILIZATION_MOTION = 40;
  public static float g_MAX_STABILIZATION_ANGLE = 0.5f;
  public static float g_MAX_PIXEL_MOTION_LENGTH = 30.0f;
  public static boolean g_OVERRIDE_OLD_RAW_DATA = true;
  public static float g_MAX_PARALLAX = 20.0f;
  public static boolean g_DISCARD_FIRST_AND_LAST_FRAMES_WITH_MOTION = true;

  //lansator encoding and sampling parameter
  public static float g_LANSATOR_QUALITY = 0.85f;
  public static int g_MAX_LOW_FPS_ISO_VALUE = 100;
  public static int g_MIN_HIGH_FPS_ISO_VALUE = 320;
  public static float g_MAX_LOW_FPS_EXPOSURE_TIME = 0.03f;
  public static float g_SECONDS_BETWEEN_FRAME_RATE_MODE_CHECK = 2.0f;

  /**
   * This is the standard value of gravity, 9.80665 m/s².
   */
  public final static float g_GRAVITY_CONSTANT = 9.80665f;
  public static int g_CURRENT_VERSION_NUMBER = 34;

  public static String VIDEO_ENCODER_API_VERSION = "1.1";
  public static int g_MJPEG_VIDEO_FPS = 10;
  public static int g_H264_RECORDING_VIDEO_FPS = 15;
  public static int g_H264_UPLOAD_VIDEO_FPS = 15;
  /**
   * These are plain int products: 15 * 1000 * 1000 = 15,000,000 and 3 * 1024 * 1024 = 3,145,728,
   * both well inside the int range.
   */
  public static int g_H264_BITRATE = 15 * 1000 * 1000;
  public static int g_H264_UPLOAD_BITRATE = 3 * 1024 * 1024;
  public static final int g_JPEG_COMPRESSION_QUALITY = 85;
  public static float g_MJPEG_QUALITY = 0.85f;

  public static final int g_LONGPRESS_TIME = 500;

  public static boolean g_ENABLE_IPHONE_VIDEO_STABILIZATION = true;

  public static boolean g_ENABLE_STANDARD_UNSHARPEN_FILTER = false;

  // Video profiles
  public static final int g_VIDEO_PROFILE_LOW = 5;
  public static final int g_VIDEO_PROFILE_HIGH = 6;
  /**
   * Set from g_VIDEO_PROFILE_LOW, so the upload profile is 5 and follows any change made to the
   * low profile.
   */
  public static final int g_VIDEO_PROFILE_UPLOAD = g_VIDEO_PROFILE_LOW;

  public static boolean g_SHOULD_ROTATE_LANDSCAPE_CANONICAL = true;
  public static boolean g_CANONICAL_LANDSCAPE_DIRECTION_IS_RIGHT = false;

  //parameters for correcting for laggy imu
  public static final int NUM_IMU_READINGS_TO_WAIT_FOR_STABILIZATION = 5;
  /**
   * The degree values are turned into radians by multiplying by π/180, so 5° is about 0.0873 rad.
   * The later thresholds follow the same rule: 1° ≈ 0.01745 rad, 0.5° ≈ 0.00873 rad and −5° ≈
   * −0.0873 rad.
   */
  public static final float MIN_ROTATION_TO_COMMIT_TO_DIRECTION = 5.0f * 3.1415927f / 180.0f;
  public static final int MAX_CONSECUTIVE_BACKWARDS_FRAMES = 3;

  public static final int MIN_PIXEL_MOTION_FOR_RECORDING_CONVEX = 6;

  // The threshold is half the value for a convex shape.
  public static final int MIN_PIXEL_MOTION_FOR_RECORDING_CONCAVE = 3;

  // smallest motion in pixels for when we predict failure
  public static final int MIN_PIXEL_MOTION_FOR_COMPLAINING = -8;

  /*
   * The rotation components of the `CONCAVE` thresholds are half the value of the `CONVEX`
   * components.
   */
  public static final float MIN_ROTATION_FOR_RECORDING_CONVEX = 1.0f * 3.1415927f / 180.0f;
  /**
   * At 0.5°, this is half of the 1° convex rotation threshold just above, as the existing comment
   * states.
   */
  public static final float MIN_ROTATION_FOR_RECORDING_CONCAVE = 0.5f * 3.1415927f / 180.0f;

  // server constants ==============>
  public static final String g_LANSATOR_SUPPORT_EMAIL_ADDRESS = "support@media.example";
  public static final String CUSTOM_PROTOCOL = "lansator";
  /**
   * Built by string concatenation of compile-time constants, so the whole string is itself a
   * constant. Changing CUSTOM_PROTOCOL changes the scheme of this base URL too, and the reading
   * classes must be recompiled to see the change.
   */
  public static final String CUSTOM_PROTOCOL_BASE_URL = CUSTOM_PROTOCOL + "://media.example/v/";
  public static final String WEB_VIEWER_PROTOCOL = "http";
  public static final String WEB_VIEWER_BASE_URL = WEB_VIEWER_PROTOCOL + "://media.example/v/";
  public static final String HOST = "media.example";

  public static final String BASE_API_URL = "https://www.media.example/api/1.1/";
  public static final String BASE_API_URL_1_1 = "https://www.media.example/api/1.1/";
  public static final String BASE_API_URL_1_2 = "https://www.media.example/api/1.2/";
  public static final String BASE_API_URL_1_3 = "https://www.media.example/api/1.3/";
  public static final String BASE_API_URL_1_4 = "https://www.media.example/api/1.4/";
  public static final String BASE_API_URL_1_5 = "https://www.media.example/api/1.5/";
  public static final String BASE_URL = "https://www.media.example/";

  // Number of fyuses to load at a time.
  public static final int FYUSES_LOADED_AT_A_TIME = 12;

  public static final int FOLLOWERS_LOADED_AT_A_TIME = 16;
  public static final int EXPLORE_CHANNELS_LOADED_AT_A_TIME = 24;

  // networking constants ====================
  public static final long UPLOAD_CHUNK_SIZE = 256000;
  public static final int MAX_DOWNLOAD_RETRIES = 5;
  public static final int MAX_PROCESSING_RETRIES = 5;
  public static final int numDpaWorkerThreads = 3;
  public static final int DPA_MAX_CONCURRENT_DOWNLOADS = 2;
  /**
   * Computed in long arithmetic because ONE_SECOND_NS is a long: 5 × 10⁹ ns here, 60 × 10⁹ for the
   * download timeout and 240 × 10⁹ for the processing timeout. The millisecond intervals use the
   * int ONE_SECOND_MS, so DPA_SLEEP_INTERVAL_MS is 1000.
   */
  public static final long DPA_PROBLEM_CHECK_INTERVAL_NS = 5 * ONE_SECOND_NS;
  public static final int DPA_SLEEP_INTERVAL_MS = 1 * ONE_SECOND_MS;

  // The timeout for LANSATOR downloads in nanoseconds.
  public static final long LANSATOR_DOWNLOAD_TIMEOUT_NS = 60 * ONE_SECOND_NS;

  // The timeout for LANSATOR processing in nanoseconds.
  public static final long LANSATOR_PROCESS_TIMEOUT_NS = 240 * ONE_SECOND_NS;

  public static final int LISTVIEW_SCROLL_THRESHOLD = 8;

  /*
   * The interval at which we poll for new notifications in milliseconds.
   */
  public static int POLLING_INTERVAL_MESSAGES = 3 * ONE_SECOND_MS;

  /*
   * The interval at which we poll for new notifications in milliseconds.
   */
  private static int POLLING_INTERVAL_DEFAULT = 3 * ONE_SECOND_MS;

  /*
   * The interval at which we poll for new notifications in the background.
   */
  public static final int NOTIFICATION_POLLING_INTERVAL_MS = 20 * ONE_SECOND_MS;

  // cache properties ==================>
  public static final long ONE_GB = 1073741824;
  /**
   * ONE_GB is 2³⁰ = 1,073,741,824 bytes. MAX_SIZE_CACHE_IN_BYTES, at 5 × ONE_GB = 5,368,709,120,
   * is above the int maximum, which works only because ONE_GB is a long.
   */
  public static final long DEFAULT_MAX_SIZE = ONE_GB;
  public static final int PREVIEW_ANIMATION_DURATION = 200;
  public static final int MIN_CACHE_CLEANUP_INTERVAL_MS = 1000;
  public static final int MIN_CACHE_PURGE_DURATION_MS = 1000;

  /* DPA download options */
  public static final String DPA_TEST_GALLERY_HIGH_RESOLUTION = "Test-Gallery-XD0dNAc";
  public static final boolean DISPLAY_DPA_ITEM_IN_FEED = false;


  /*
   * Maximum cache size in bytes.
   */
  public static final long MAX_SIZE_CACHE_IN_BYTES = 5 * ONE_GB;

  /*
   * Minimum cache size in bytes.
   */
  public static final long MIN_CACHE_SIZE_IN_BYTES = 250L * GlobalConstants.ONE_MB;

  /*
   *  Starvation threshold: minimum number of LANSATOR folders kept in the cache.
   */
  public static final int MIN_FYUSES_IN_CACHE = 4;

  // global status flags
  public static boolean g_galleryDirtyFlag = false;

  // rendering mode
  public static boolean g_BYPASS_STABILIZATION_IN_RENDERING = false;

  //file formats and compression
  public static final int MAX_MEDIACODEC_RETRIES = 500;
  /**
   * These are single-bit flags tested with (packed & MASK) != 0. For example, a packed value of
   * 0x09 has tags (0x01) and panorama (0x08) set but not tweens (0x02). Bit 0x04 has no mask in
   * this class.
   */
  public static final int PACKED_BYTE_HAS_TAGS_MASK  = 0x01;
  public static final int PACKED_BYTE_HAS_TWEENS_MASK = 0x02;
  public static final int PACKED_BYTE_HAS_PANO_MASK = 0x08;
  public static final String PREPROCESSED_RESOURCES_EXTENSION = ".zip";

  /**
   * These are the reciprocals of 20 and 10: 0.05 and 0.1, in the same unit as the frame durations
   * they are compared with.
   */
  public static final double MIN_FRAME_DURATION = 1.0 / 20.0;
  public static final double MIN_FRAME_DURATION_IPHONE = 1.0 / 10.0;
  /**
   * 3 × 1080 × 960 = 3,110,400 bytes for one native frame. The int product fits easily before it
   * is widened to long.
   */
  public static final long MAX_BYTES_PER_NATIVE_FRAME_1080P = 3 * 1080 * 960;

  //rotation threshold parameters
  public static final float MIN_ROTATION_TO_VOTE = 1.0f * 3.1415927f / 180.0f;
  public static final float MIN_ROTATION_FOR_COMPLAINING = -5.0f * 3.1415927f / 180.0f;
  /**
   * A sentinel for a missing position. Its value, −9999.9, lies outside the valid latitude and
   * longitude ranges (±90 and ±180), so it cannot be confused with a real coordinate.
   */
  public static final float GPS_NO_LOCATION = -9999.9f;
  public static final String THUMBNAIL_FILENAME = "thumb.jpg";
  public static final String MAGIC_FILENAME = "magic";

  public static final int IMAGE_QUEUE_SIZE = 8192;
  public static final int BLUR_PROFILE_RADIUS = 25;

  /**
   * Extensions.
   **/
  /** Compressed images filename extension. */
  public static final String COMPRESSED_IMAGE_EXTENSION = ".jpeg";

  /** Compressed NATIVE images filename extension. */
  public static final String COMPRESSED_NATIVE_IMAGE_EXTENSION = ".nativeJpeg";

  /** Native images filename extension. **/
  public static final String NATIVE_IMAGE_EXTENSION = ".native";

  /**
   * Extension used for lansator download files.
   */
  public static final String DOWNLOAD_EXTENSION = ".mp4";

  /** Extension used for temporary files. */
  public static final String TEMPORARY_EXTENSION = ".temporary";

  /** Suffix for downloaded LANSATOR using the baseline. **/
  public static final String LOW_RESOLUTION_DOWNLOAD_BASELINE_FILENAME_SUFFIX = "base";

  //Suffix for downloaded high resolution lighter quality LANSATOR
  public static final String LOW_RESOLUTION_DOWNLOAD_HIGH_FILENAME_SUFFIX = "h444";

  //Prefix for downloaded high resolution LANSATOR
  public static final String HIGH_RESOLUTION_DOWNLOAD_FILENAME_PREFIX = "lansator_h264_";

  public static final String LOW_RESOLUTION_BASELINE_BACKEND = "&q=2";
  public static final String LOW_RESOLUTION_HIGH_BACKEND = "";

  public static final String LOG_APP_EVENT = "AppEvent";
  public static final int SMALL_THUMBNAIL_DIMENSION = 125;
  public static final int MIN_MP4_SIZE = 3000;
  public static final boolean SHOW_UPLOAD_NOTIFICATION = false;

  /**
   * Declared after MIN_CACHE_SIZE_IN_BYTES, which names it as GlobalConstants.ONE_MB. A qualified
   * name is allowed to refer forward, and because this is a constant expression the value
   * 1,048,576 is already fixed, so that minimum is 250 × 1,048,576 = 262,144,000 bytes.
   */
  public static final long ONE_MB = 1024 * 1024;

  public static final long MEAN_FRAMES_PER_LANSATOR = 100;
  /**
   * 3 × 1080 × 960 × 100 = 311,040,000, the per-frame size times the 100-frame mean. This stays
   * below the int maximum of about 2.147 × 10⁹, so the int product does not overflow.
   */
  public static final long MEAN_BYTES_PER_NATIVE_LANSATOR = 3 * 1080 * 960 * 100;
  public static final long MEAN_BYTES_PER_COMPRESSED_LANSATOR = 20000000;
  /**
   * Integer division of 20,000,000 by 100 gives 200,000 bytes per compressed frame.
   */
  public static final long MEAN_BYTES_PER_COMPRESSED_FRAME = MEAN_BYTES_PER_COMPRESSED_LANSATOR /
                                                             MEAN_FRAMES_PER_LANSATOR;

  public static final boolean PROFILE = false;

  public static final String PACKAGE_SDK = "com.beltevik.sdk";

  public static final String PACKAGE_MINISOCIAL = "com.beltevik.miniSocial";
  public static final String APPTAG = "com.beltevik.lansator";

  //EXTERNAL STORAGE PERM
  public static final int EXTERNAL_STORAGE_WRITE = 103;
  public static final int EXTERNAL_STORAGE_READ = 104;

  // third-party login parameters ==========>
  public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
  public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
  public static final String WEIBO_SCOPE =
      "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
  public static final String WEIBO_REDIRECT_URL = "https://staging.media.example/api/1.2/misc/weiboauthcallback";

  public enum Country {
    CHINA,
    USA,
    OTHER
  }

  /**
   * "universal" does not contain "china", so this evaluates to Country.USA. Country.OTHER is never
   * chosen by this expression, and a different literal would be needed to get CHINA.
   */
  public static final Country country = ("universal").contains("china") ? Country.CHINA : Country.USA;
  public static final int g_TRIM_CONTROLLER_RETURN_CODE = 101;
  public static final int g_CAMERA_ACTIVITY_RETURN_CODE = 200;
  public static final int g_FULLSCREEN_RETURN_CODE = 100;
  public static final String g_FULLSCREEN_RETURN_STRING = "fullscreen_return";

  public static final String g_FULLSCREEN_RETURN_UPLOAD_DIR = "fullscreen_return_upload_lansator_dir";
  public static final String g_FULLSCREEN_RETURN_UPLOAD_SLICES = "fullscreen_return_upload_lansator_slices";
  /**
   * These build-time switches turn each login option on or off; only the one set to false here is
   * disabled.
   */
  public static final boolean CAN_LOGIN_WITH_FACEBOOK = true;

  public static final boolean CAN_LOGIN_WITH_GOOGLE = true;

  public static final boolean CAN_LOGIN_WITH_WEIBO = false;
}
