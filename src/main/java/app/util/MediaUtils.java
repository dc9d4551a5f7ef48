/*
 * Static helpers for the app's media files: they resolve and create storage directories, copy,
 * measure and delete file trees, format byte counts, load square thumbnails, read device and codec
 * details, and save a one-line app state. Path fields are built from AppController.instance when
 * the class first loads, so that instance must exist before any member is touched. Several getters
 * create their directory on demand and return null when that fails. getDeviceName and
 * getCacheDirPath fill static caches on their first call. Profile image paths depend on the login
 * state at each call.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.feed2.AppLog;
import app.lansator.core.ImageSize;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.core.LansatorContentProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

public class MediaUtils {

  /**
   * Built from the app's internal files directory when the class loads; prepareStorage creates it.
   */
  public static File fyusesDir = new File(AppController.instance
      .getFilesDir(), "Fyuses");

  /**
   * Created on demand by getPublicFyusesPath, not when the class loads.
   */
  public static File publicFyusesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
      "Fyuses");

  /**
   * Null until getDeviceName fills it, then returned as is.
   */
  public static String deviceName;

  public static String logsDir = AppController.instance
      .getFilesDir() + File.separator + "Logs";

  /**
   * Filled lazily by getCacheDirPath, which also adds the trailing slash.
   */
  public static volatile String cacheDir = null;

  public static String profileDir = AppController.instance
      .getFilesDir() + File.separator + "Profile";

  public static final String avcMimeType;

  public static ImageSize imageCache;

  /**
   * Used by getProfileImagePath only when no user is logged in.
   */
  public static String profilePhoto = profileDir + File.separator + "profile.jpg";

  public static String profileUploadPhoto = profileDir + File.separator + "profile_upload.jpg";

  static {
    // Both branches give the AVC MIME type string; the MediaFormat constant is read only on API
    // levels that pass the check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      avcMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    } else {
      avcMimeType = "video/avc";
    }
  }

  /**
   * "#.##" keeps up to two fraction digits and drops trailing zeros, for example 1.5 gives "1.5"
   * and 2.0 gives "2".
   */
  public static String formatDecimal(double value) {
    DecimalFormat formatter = new DecimalFormat("#.##");
    return formatter.format(value);
  }

  /**
   * Uses 1024-based steps. For example 1536 falls in the second branch, and 1536 / 1024 = 1.5
   * gives "1.5 Kb". Negative counts take the first branch, so -5 gives "-5 byte".
   */
  public static String formatFileSize(long bytes) {
    String result = "???";

    if (bytes < 1024) {
      result = formatDecimal((double) bytes) + " byte";
    } else if (bytes >= 1024 && bytes < 1048576) {
      result = formatDecimal((double) bytes / 1024) + " Kb";
    } else if (bytes >= 1048576 && bytes < 1073741824) {
      result = formatDecimal((double) bytes / 1048576) + " Mb";
    } else if (bytes >= 1073741824 && bytes < 1099511627776L) {
      result = formatDecimal((double) bytes / 1073741824) + " Gb";
    } else if (bytes >= 1099511627776L && bytes < 1125899906842624L) {
      result = formatDecimal((double) bytes / 1099511627776L) + " Tb";
    } else if (bytes >= 1125899906842624L && bytes < 1152921504606846976L) {
      result = formatDecimal((double) bytes / 1125899906842624L) + " Pb";
    } else if (bytes >= 1152921504606846976L) {
      result = formatDecimal((double) bytes / 1152921504606846976L) + " Eb";
    }
    return result;
  }

  /**
   * A file is copied byte for byte, and into dest/<name> when dest is a directory. A directory is
   * mirrored recursively, with dest created first so its children have a parent.
   */
  public static void copyFiles(File src, File dest) throws IOException {
    if (!src.isDirectory()) {
      if (dest.isDirectory()) {
        dest = new File(dest, src.getName());
      }

      // try-with-resources closes both streams even if a read or write throws; an existing dest
      // file is overwritten.
      try (FileInputStream in = new FileInputStream(src); final FileOutputStream out = new FileOutputStream(dest)) {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
          out.write(buffer, 0, len);
        }
      }
    } else {
      if (!dest.exists()) {
        dest.mkdirs();
      }
      String contents[] = src.list();
      for (String content : contents) {
        File src1 = new File(src, content);
        File dest1 = new File(dest, content);
        copyFiles(src1, dest1);
      }
    }
  }

  /**
   * The name is computed once per process. For example, manufacturer "abc" with model "Z9" gives
   * "Abc.Z9", while a model that already starts with the manufacturer is only capitalized.
   */
  public static String getDeviceName() {

    if (MediaUtils.deviceName != null) {
      return MediaUtils.deviceName;
    }

    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer)) {
      MediaUtils.deviceName = capitalize(model);
    } else {
      MediaUtils.deviceName = capitalize(manufacturer) + "." + model;
    }
    return MediaUtils.deviceName;
  }

  /**
   * Decodes the image behind uri and inserts it into MediaStore under the title "Title". Returns
   * the inserted image's uri string, or null when the uri has no authority or decoding or
   * insertion yields nothing.
   */
  public static String saveBitmapToMediaStore(Context context, Uri uri) {

    if (uri == null || uri.getAuthority() == null) {
      return null;
    }

    String savedImageURL = null;
    InputStream imageStream = null;
    try {
      imageStream = context.getContentResolver()
          .openInputStream(uri);
      Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
      if (selectedImage == null) {
        return null;
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

      String bitmapImageUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), selectedImage, "Title", null);

      if (bitmapImageUri != null) {
        Uri imageUri = Uri.parse(bitmapImageUri);
        savedImageURL = imageUri.toString();
      }
    } catch (FileNotFoundException exception) {
      AppLog.logException(exception);
    } finally {
      // The stream is closed in finally so early returns and the caught exception don't leak it; a
      // failed close is only logged.
      if (imageStream != null) {
        try {
          imageStream.close();
        } catch (IOException e) {
          AppLog.logException(e);
        }
        imageStream = null;
      }
    }

    return savedImageURL;
  }

  /**
   * Looks for a Lansator folder under the public directory when storage is mounted, even read-only,
   * then under the external storage root. Because findExistingFile falls back to the parent, the
   * result can be the bare directory.
   */
  public static String getLansatorDirectory(String directory) {

    // Check if external storage is mounted.
    String state = Environment.getExternalStorageState();
    boolean isStorageMounted = false;
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      isStorageMounted = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      isStorageMounted = true;
    }
    String mediaDir = null;
    // Check first in the public external storage directory.
    if (isStorageMounted) {
      mediaDir = findExistingFile(Environment.getExternalStoragePublicDirectory(directory), File.separator + "Lansator" + File.separator);
    }
    if (mediaDir != null) {
      return mediaDir;
    }
    mediaDir = findExistingFile(Environment.getExternalStorageDirectory(), File.separator + "Lansator" + File.separator);
    return mediaDir;
  }

  /**
   * child is appended to the parent's path string as is, so it carries its own separators:
   * "/x/Pictures" with "/Lansator/" checks "/x/Pictures/Lansator/". Returns that path if it
   * exists, else the parent if it exists, else null.
   */
  public static String findExistingFile(File parent, String child) {
    if (parent == null) {
      return null;
    }
    File check = new File(parent + child);
    if (!check.exists()) {
      if (!check.exists()) {
        return parent.exists() ? parent.toString() : null;
      } else {
        return check.getAbsolutePath();
      }
    } else {
      return check.getAbsolutePath();
    }
  }

  public static String getDocumentsDir() {
    return getLansatorDirectory(Environment.DIRECTORY_DOCUMENTS);
  }

  /**
   * Returns null when the directory is missing and can't be created.
   */
  public static String getPublicFyusesPath() {
    if (!publicFyusesDir.exists()) {
      if (!publicFyusesDir.mkdirs()) {
        return null;
      }
    }
    return publicFyusesDir.getAbsolutePath();
  }

  /**
   * mkdir makes only the last level, so this relies on the files directory already existing; null
   * when creation fails.
   */
  public static String getLogsDir() {
    File parent = new File(logsDir);
    if (!parent.exists()) {
      if (!parent.mkdir()) {
        return null;
      }
    }
    return logsDir;
  }

  public static String getPicturesDir() {
    return getLansatorDirectory(Environment.DIRECTORY_PICTURES);
  }

  /**
   * Children are deleted before their parent, because File.delete fails on a non-empty directory.
   * The null check skips directories whose listing fails, and delete failures are ignored.
   */
  public static void deleteRecursively(File root) {
    if (root == null || !root.exists()) {
      return;
    }

    if (root.isDirectory() && root.listFiles() != null) {
      for (File child : root.listFiles()) {
        deleteRecursively(child);
      }
    }
    root.delete();
  }

  /**
   * Makes sure profileDir exists, then returns the path for the current login state; the file
   * itself may not exist. Null when the directory can't be made.
   */
  public static File getProfileImageFile() {

    File dir = new File(profileDir);
    if (!dir.exists()) {
      if (!dir.mkdir()) {
        return null;
      }
    }

    return new File(getProfileImagePath());
  }

  public static File getProfileUploadFile() {
    File dir = new File(profileDir);
    if (!dir.exists()) {
      if (!dir.mkdir()) {
        return null;
      }
    }

    return new File(profileUploadPhoto);
  }

  /**
   * A logged-in user gets "<username>.jpg" in profileDir, so each account has its own file;
   * otherwise the shared profile.jpg is used.
   */
  public static String getProfileImagePath() {
    if (AppController.isUserLoggedIn()) {
      return profileDir + File.separator + AppController.userProfile.username + ".jpg";
    }
    return profilePhoto;
  }

  public static boolean isFeatureEnabled() {
    return false;
  }

  /**
   * The trailing slash lets callers append a file name directly.
   */
  public static String getCacheDirPath() {
    if (cacheDir == null) {
      cacheDir = AppController.instance
          .getApplicationContext()
          .getCacheDir()
          .toString();
    }
    if (!cacheDir.endsWith("/")) {
      cacheDir += "/";
    }
    return cacheDir;
  }

  /**
   * Square, upright thumbnail for a MediaStore image uri. The embedded EXIF thumbnail is
   * preferred; otherwise rotation comes from the MediaStore orientation column, and the bitmap
   * comes from the MediaStore mini thumbnail or, for uris without a numeric id, from the full
   * image. Returns null for a null uri or an empty query.
   */
  static public Bitmap loadThumbnail(Uri uri) {

    if (uri == null) {
      return null;
    }

    ContentResolver cr = AppController.instance
        .getContentResolver();
    Cursor cursor = cr.query(uri, new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION }, null, null, null);
    if ((cursor != null) && (cursor.getCount() > 0)) {
      cursor.moveToFirst();

      int rotation = 0;
      int exifRotation = 0;

      // check image orientation
      String filepath = cursor.getString(0);
      if (filepath != null) {
        ExifInterface exif;
        try {
          exif = new ExifInterface(filepath);
          int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
          if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
              exifRotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
              exifRotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
              exifRotation = 270;
            }
          }
          // first check in exif
          if (exif.hasThumbnail() && exif.getThumbnail() != null) { // use thumbnail from metadata
            byte[] data = exif.getThumbnail();
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp != null) {
              // Passing the shorter side as both sizes crops a centered square, so a 160x120
              // thumbnail becomes 120x120.
              bmp = ThumbnailUtils.extractThumbnail(bmp, Math.min(bmp.getWidth(), bmp.getHeight()), Math.min(bmp.getWidth(), bmp.getHeight()));
              if (exifRotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(exifRotation);
                // A rotated copy replaces bmp, and filtering is on so it is smoothed.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
              }
            }
            // The cursor is closed here because this path returns before the later close.
            cursor.close();
            return bmp;
          }
        } catch (IOException e) {
          // Unreadable metadata, fall back to the MediaStore data
        }
      }

      // If no thumbnail in metadata, use the stored orientation and the
      // MediaStore mini thumbnail
      int orientation = cursor.getInt(1);
      // A zero orientation is checked against the file's own EXIF data. If the stream can't be
      // opened, the EXIF rotation read above is used, and that is 0 when there was no file path.
      if (orientation == 0) { // 0 - NONE
        try {
          InputStream rawInputStream = AppController.instance
              .getContentResolver()
              .openInputStream(uri);
          rotation = AppUtils.exifRotation(rawInputStream);
        } catch (FileNotFoundException e) {
          rotation = exifRotation;
        }
      } else if (orientation == 180) { // 180 degrees
        rotation = 180;
      } else if (orientation == 90) { // 90 degrees
        rotation = 90;
      } else if (orientation == 270) { // 270 degrees
        rotation = 270;
      }
      cursor.close();

      // ContentUris.parseId throws NumberFormatException when the last path segment isn't a
      // number; that is what sends non-MediaStore uris to the full-image branch.
      long id = 0;
      try {
        id = ContentUris.parseId(uri);
      } catch (NumberFormatException e) {
        // Not a MediaStore id, scale down the full image instead
        try {
          Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(AppController.instance
              .getContentResolver(), uri);
          if (originalBitmap != null) {
            Bitmap bmp = ThumbnailUtils.extractThumbnail(originalBitmap,
                Math.min(originalBitmap.getWidth(), originalBitmap.getHeight()),
                Math.min(originalBitmap.getWidth(), originalBitmap.getHeight()));

            if (rotation != 0) {
              Matrix matrix = new Matrix();
              matrix.setRotate(rotation);
              bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            return bmp;
          }
        } catch (IOException io) {
          return null;
        }
      }

      // Asks MediaStore for the MINI_KIND thumbnail of the id. It can be null, in which case null
      // is returned unchanged.
      Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(AppController.instance
              .getContentResolver(),
          id,
          MediaStore.Images.Thumbnails.MINI_KIND,
          null);
      if (bmp != null) {
        bmp = ThumbnailUtils.extractThumbnail(bmp, Math.min(bmp.getWidth(), bmp.getHeight()), Math.min(bmp.getWidth(), bmp.getHeight()));
        if (rotation != 0) {
          Matrix matrix = new Matrix();
          matrix.setRotate(rotation);
          bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
      }
      return bmp;
    }
    // An empty result still opens a cursor, which must be closed before returning null.
    if (cursor != null) {
      cursor.close();
    }
    return null;
  }

  /**
   * Null or empty input gives "". Only the first character is upper-cased, so "abc def" becomes
   * "Abc def".
   */
  public static String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  public static void deleteProfileUpload() {
    if (hasProfileUpload()) {
      getProfileUploadFile().delete();
    }
  }

  /**
   * getProfileUploadFile is called twice, and each call may try to create profileDir.
   */
  public static boolean hasProfileUpload() {
    return getProfileUploadFile() != null && getProfileUploadFile().exists();
  }

  public static boolean hasProfilePhoto() {
    return getProfileImageFile() != null && getProfileImageFile().exists();
  }

  /**
   * Maps the capture's target file to its FileProvider uri and asks the app's content provider to
   * delete the entry, passing that uri string as the selection. True means the delete call
   * returned, not that a row was removed; any exception, such as a file outside the provider's
   * roots, is logged and gives false.
   */
  public static boolean removeFromContentProvider(Context context, String lansatorId) {

    if (context == null) {
      return false;
    }
    File lansatorFolder = new File(MediaUtils.getPublicFyusesPath() + File.separator + lansatorId);
    try {
      Uri contentUri = FileProvider.getUriForFile(context,
          "com.beltevik.lansator.fileprovider.app",
          new File(lansatorFolder + File.separator + LansatorContentProvider.targetFileName));

      if (contentUri == null) {
        return false;
      }

      context.getContentResolver()
          .delete(Uri.parse("content://com.beltevik.lansator.contentprovider.app"), contentUri.toString(), null);
      return true;
    } catch (Exception e) {
      AppLog.logException(e);
    }
    return false;
  }

  /**
   * Sums file lengths depth-first through subdirectories; a missing directory gives 0.
   */
  public static long getFolderSize(File dir) {
    long size = 0;
    if (dir.exists()) {
      File[] files = dir.listFiles();
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          size += getFolderSize(files[i]);
        } else {
          size += files[i].length();
        }
      }
    }
    return size;
  }

  public static long getAvailableStorage() {
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
        .getAbsolutePath());
    // Both factors are long, so the product doesn't overflow for large volumes.
    return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
  }

  /**
   * Uses 1000-based units with one decimal. For example 1500 gives log ratio about 1.06, so idx is
   * 1, the unit is 'k' and 1500 / 1000 prints "1.5k". Values under 1000 print bare. String.format
   * uses the default locale, so the decimal separator can vary.
   */
  public static String formatBytesShort(long bytes) {
    if (bytes < 1000) {
      return "" + bytes;
    }

    double log = Math.log(bytes);
    int idx = (int) (log / Math.log(1000));
    String out = "" + "kMGTPE".charAt(idx - 1);
    return String.format("%.1f%s", bytes / Math.pow(1000, idx), out);
  }

  /**
   * Returns a list of all files in the directory recursively
   * 
   * @param dir - The directory to index
   * @return - All files in the directory
   */
  public static List<File> listFilesRecursive(File dir) {
    // Only files are added, never directories, in the order listFiles returns them.
    List<File> list = new LinkedList<File>();

    for (File file : dir.listFiles()) {
      if (file.isDirectory()) {
        list.addAll(listFilesRecursive(file));
      } else {
        list.add(file);
      }
    }

    return list;
  }

  /**
   * Looks for the first codec, decoder or encoder alike, that lists the AVC type. True if that
   * codec reports any profile from AVCProfileHigh to AVCProfileHigh444; the High 10 and High 4:2:2
   * constants also fall in that range.
   */
  public static boolean supportsHighProfileAvc() {

    int count = MediaCodecList.getCodecCount();
    for (int i = 0; i < count; i++) {

      MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

      String[] supportedTypes = codecInfo.getSupportedTypes();
      for (String item : supportedTypes) {
        if (avcMimeType.equals(item)) {

          MediaCodecInfo.CodecCapabilities capabilities = null;
          try {
            capabilities = codecInfo.getCapabilitiesForType(avcMimeType);
          } catch (IllegalArgumentException e) {
            AppLog.logException(e);
          }

          if (capabilities != null) {
            for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
              if (profileLevel.profile >= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                  && profileLevel.profile <= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444) {
                return true;
              }
            }
          }
          // The answer comes from the first AVC codec alone; later codecs are not checked.
          return false;
        }
      }
    }

    return false;
  }

  /**
   * Logs the first line of the previous state file, if there is one, then overwrites the file with
   * the new state. The file therefore holds only the latest value.
   */
  public static void logAppState(String state) {

    String fileName = MediaUtils.getLogsDir() + "/" + "appState" + ".txt";

    if (new File(fileName).exists()) {
      try {
        File file = new File(fileName);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
        AppLog.logDebug("appState", "Previous state " + in.readLine());
        in.close();
      } catch (Exception e) {
        AppLog.logException(e);
      }
    }

    try {
      File file = new File(fileName);
      Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
      out.append(state);
      out.flush();
      out.close();
      AppLog.logDebug("appState", "New state " + state);
    } catch (Exception e) {
      AppLog.logException(e);
      AppLog.logError("appState", e.getMessage()
          .toString());
    }
  }

  // login
  /**
   * The file path of a picked image: the path of a file uri, or the MediaStore data column of a
   * content uri. Null when it can't be found.
   */
  public static String getPath(Context context, Uri uri) {
    if (uri == null) {
      return null;
    }
    if ("file".equals(uri.getScheme())) {
      return uri.getPath();
    }
    Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
    if (cursor == null) {
      return null;
    }
    try {
      // Only the first row is read, and finally closes the cursor on both the return and exception
      // paths.
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    } finally {
      cursor.close();
    }
  }

  /** Creates the app's capture and profile directories if they are missing. */
  public static void prepareStorage() {
    fyusesDir.mkdirs();
    new File(profileDir).mkdirs();
  }
}
