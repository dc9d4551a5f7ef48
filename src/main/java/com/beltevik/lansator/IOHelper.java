package com.beltevik.lansator;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;

import com.beltevik.lansator.AppController;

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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class for handling directories and such.
 */
public class IOHelper {

    // Related to GCM (Google Cloud Messaging)
    static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";
    public static final String SERVER_URL = "203.0.113.10";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static boolean hasGooglePlayServices = false;

    public static CamcorderProfile videoProfile;
    public static CGSize processedSize = new CGSize(0, 0);
    // keep track of invalid bitmap (on messed up encoders) streaks
    public static boolean BAD_ENCODER_FLAG = false;

    /**
     * Read by getVersionCode and getVersionNumber; while it is null they return 0 and "" instead
     * of asking the package manager.
     */
    public static Context context;

    // the directory to store the lansator files in
    public static String lansator_directory = AppController.getInstance().getFilesDir() + File.separator + "Fyuses";
    // The directory to store temporary files in.
    public static String temp_directory = AppController.getInstance().getFilesDir() + File.separator + "temp";
    // The directory where log files are stored.

    public static String log_directory = AppController.getInstance().getFilesDir() + File.separator + "Logs";

    // the cache directory, set from outside through setCacheDirectory
    private static volatile String cache_directory = null;

    // the directory where the profile image is stored
    public static String profile_directory = AppController.getInstance().getFilesDir() + File.separator + "Profile";
    /**
     * Like the directory paths above, this is fixed once when the class loads. It is only used
     * when nobody is logged in; see getProfileImagePath.
     */
    public static String profile_image_path = profile_directory + File.separator + "profile.jpg";
    public static String profile_upload_image_path = profile_directory + File.separator + "profile_upload.jpg";

    /**
     * This method formats the values and return only 2 digits after a comma.
     *
     * @param d floating point number to format
     * @return formatting String for the floating point number
     */
    public static String floatForm(double d) {
        // Prints at most two fraction digits and drops trailing zeros, in the default locale: 1.5
        // gives "1.5", 2.0 gives "2", 1.234 gives "1.23".
        return new DecimalFormat("#.##").format(d);
    }

    /**
     * Change the total bytes free to a human readable form.
     *
     * @param bytes
     * @return
     */
    public static String bytesToHuman(long bytes) {

        // Binary units, 1024 per step. E is 2^60, which still fits in a long. For example, 1536
        // bytes gives "1.5 Kb". Negative input falls into the first branch.
        long K = 1024;
        long M = K * K;
        long G = M * K;
        long T = G * K;
        long P = T * K;
        long E = P * K;

        if (bytes < K) {
            return floatForm(bytes) + " byte";
        }
        if (bytes >= K && bytes < M) {
            return floatForm((double) bytes / K) + " Kb";
        }
        if (bytes >= M && bytes < G) {
            return floatForm((double) bytes / M) + " Mb";
        }
        if (bytes >= G && bytes < T) {
            return floatForm((double) bytes / G) + " Gb";
        }
        if (bytes >= T && bytes < P) {
            return floatForm((double) bytes / T) + " Tb";
        }
        if (bytes >= P && bytes < E) {
            return floatForm((double) bytes / P) + " Pb";
        }
        if (bytes >= E) {
            return floatForm((double) bytes / E) + " Eb";
        }
        return "???";
    }

    /**
     * Delete a directory and everything inside it.
     *
     * @param dir
     * @return true, if the directory has been successfully deleted.
     */
    public boolean deleteDir(File dir) {
        // Removes children depth first, and a plain file is simply deleted. A child that cannot be
        // read or written is kept. Its siblings are still removed, but this directory and every
        // ancestor stay, and the result is false.
        boolean success = true;
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File file = new File(dir, children[i]);
                if (!file.canRead() || !file.canWrite()) {
                    success = false;
                } else {
                    boolean bSuccess = deleteDir(file);
                    if (!bSuccess) {
                        success = false;
                    }
                }
            }
        }
        if (success) {
            // Reached for files too: they skip the loop above and are deleted here.
            return dir.delete();
        }
        return false;
    }

    /**
     * Delete a directory with priority. Files whose name contains "slice" or "magic", or whose
     * path contains "volley", are kept; the directory itself is then not deleted.
     *
     * @param dir dir to delete
     * @return true if deleted
     */
    public static boolean deleteDirPriority(File dir) {
        // The "slice" and "magic" tests look at the name only, so a directory with such a name is
        // kept whole. The "volley" test looks at the full path, so when it is run on a directory
        // whose path contains "volley", every entry under it is kept.
        boolean success = true;
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File file = new File(dir, children[i]);
                // keep inaccessible files, slices, magic files and volley entries
                if (!file.canRead() || !file.canWrite() || file.getName().contains("slice")
                        || file.getName().contains("magic") || file.getAbsolutePath().contains("volley")) {
                    success = false;
                    continue;
                } else {
                    boolean bSuccess = deleteDirPriority(file);
                    if (!bSuccess) {
                        success = false;
                        continue;
                    }
                }
            }
        }
        if (success) {
            return dir.delete();
        }
        return false;
    }

    /**
     * Deletion is done by the content provider, which gets the FileProvider URI of the small
     * thumbnail as its selection. The result is true whenever no IllegalArgumentException was
     * thrown, whatever the provider deleted. getUriForFile throws that exception when the file is
     * outside the paths configured for that authority.
     */
    public static boolean deleteLansatorById(Context context, String lansatorId) {
        boolean success;
        File dir = new File(IOHelper.getLansatorDirectory() + File.separator + lansatorId);
        try {
            File file2 = new File(dir + File.separator + LansatorContentProvider.SMALL_THUMBNAIL_FILENAME);
            Uri uri2 = FileProvider.getUriForFile(context, "com.beltevik.lansator.fileprovider.app", file2);

            Uri cpuri = Uri.parse("content://com.beltevik.lansator.contentprovider.app");
            context.getContentResolver().delete(cpuri, uri2.toString(), null);
            success = true;
        } catch (IllegalArgumentException e) {
            DLog.printErrorWithStackTrace(e);
            success = false;
        }
        return success;
    }

    /**
     * Calculates how much byte a given lansator needs to upload.
     *
     * @param lansatorId          ID of the lansator to calculate.
     * @param numberOfSegments Number of segments.
     * @return Number of bytes to upload.
     */
    public static long calculateTotalBytesToBeUploaded(String lansatorId, int numberOfSegments) {
        // File.length() returns 0 for a missing file, so absent parts add nothing. Slices are
        // numbered from 0: with 3 segments, lansator_h264_slice0.mp4 to lansator_h264_slice2.mp4 are
        // counted. Zero or fewer segments counts no slices.
        long bytesToUpload = 0;
        File lansatorFolder = new File(IOHelper.getLansatorDirectory() + File.separator +
                "upload" + File.separator + lansatorId);
        int start = 0;
        int end = numberOfSegments;
        for (int i = start; i < end; i++) {
            File h264Slice = new File(lansatorFolder + File.separator + "lansator_h264_slice" + i + ".mp4");
            bytesToUpload += h264Slice.length();
        }
        File magicFile = new File(lansatorFolder + File.separator + GlobalConstants.g_LANSATOR_MAGIC);
        bytesToUpload += magicFile.length();
        // Also add the original tweening data file if it exists.
        File tweeningFile = new File(lansatorFolder + File.separator + GlobalConstants.g_TWEENING_DATA_FILE);
        if (tweeningFile.exists()) {
            bytesToUpload += tweeningFile.length();
        }
        File thumbnailFile = new File(lansatorFolder + File.separator + GlobalConstants.g_THUMBNAIL);
        bytesToUpload += thumbnailFile.length();
        return bytesToUpload;
    }

    /**
     * Calculate the size of a directory
     *
     * @param dir
     * @return the total size of the files in the directory, in bytes.
     */
    public static long dirSize(File dir) {

        // A directory that does not exist has size 0. Subdirectories are summed recursively.
        long result = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if (fileList[i].isDirectory()) {
                    result += dirSize(fileList[i]);
                } else {
                    // Sum the file size in bytes
                    result += fileList[i].length();
                }
            }
        }
        return result;
    }

    /**
     * Check how much free space we have on the device.
     *
     * @return a long value in bytes
     */
    public static long freeMemory() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Both factors are long, so the product does not overflow: 1,000,000 free blocks of 4096
        // bytes give 4,096,000,000 bytes. The *Long getters require API level 18.
        long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        return bytesAvailable;
    }

    /**
     * Check the total space on the device.
     *
     * @return a long value in bytes
     */
    public static long totalMemory() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long bytesAvailable = stat.getBlockCountLong() * stat.getBlockSizeLong();
        return bytesAvailable;
    }

    public static long busyMemory() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long bytesTotal = stat.getBlockCountLong() * stat.getBlockSizeLong();
        long bytesAvailable = stat.getAvailableBlocksLong();
        // Total bytes minus available bytes. For example, 2,000,000 blocks with 500,000 free at
        // 4096 bytes each gives 6,144,000,000 bytes in use.
        return bytesTotal - (stat.getBlockSizeLong() * bytesAvailable);
    }

    /**
     * Returns the current timestamp as a String used for naming the directories.
     * Example: 20140713_084112
     *
     * @return the current timestamp
     */
    public static String createTimestampString() {
        // Locale.US keeps the digits ASCII on every device. Sorting these strings sorts them by
        // time. The resolution is one second, so two calls in the same second return the same
        // string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String currentTimeStamp = sdf.format(new Date());
        DLog.d("IOHelper", "Timestamp is: " + currentTimeStamp);
        return currentTimeStamp;
    }

    /**
     * Capitalizes the first letter of a given string.
     *
     * @param str String to capitalize.
     * @return Capitalized string.
     */
    public static String capitalize(String str) {
        // Only the first character changes: "acme" gives "Acme". Null or empty input gives "",
        // never null.
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    public static boolean isProfileImageSaved() {
        return (IOHelper.getProfileImage() != null && IOHelper.getProfileImage().exists());
    }

    public static boolean existsUploadProfileImage() {
        return (IOHelper.getUploadProfileImage() != null
                && IOHelper.getUploadProfileImage().exists());
    }

    /**
     * Returns the name of the device, as the model, prefixed by the manufacturer
     * unless the model already starts with it.
     *
     * @return Device name.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case sensitive. Manufacturer "acme" with model "acme X1" gives "Acme
        // X1", but with model "X1" it gives "Acme.X1", joined by a dot.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + "." + model;
        }
    }

    /**
     * Returns the device manufacturer.
     *
     * @return Capitalized device manufacturer (Example: Samsung)
     */
    public static String getDeviceManufacturer() {
        return capitalize(Build.MANUFACTURER);
    }

    /**
     * Returns the directory where the lansator files are stored, creating it if needed.
     *
     * @return the lansator directory, or null if it could not be created
     */
    public static String getLansatorDirectory() {
        File dir = new File(lansator_directory);
        // mkdir creates only the last path element, so the parent must already exist.
        if (!dir.exists() && !dir.mkdir()) {
            // failed to create folder
            return null;
        }
        return lansator_directory;
    }

    /**
     * Returns the directory used to store temporary files, creating it if needed.
     *
     * @return the temporary directory, or null if it could not be created
     */
    public static String getTempDirectory() {
        File dir = new File(temp_directory);
        if (!dir.exists() && !dir.mkdir()) {
            // failed to create folder
            return null;
        }
        return temp_directory;
    }

    /**
     * Returns the directory containing log files, creating it if needed.
     *
     * @return The log directory.
     */
    public static String getLogDirectory() {
        File dir = new File(log_directory);
        if (!dir.exists() && !dir.mkdir()) {
            // failed to create folder
            return null;
        }
        return log_directory;
    }

    /**
     * Returns the cache directory, blocking until it has been set.
     *
     * @return the cache directory, ending with a slash
     */
    public static String getCacheDirectory() {
        int i = 0;
        // Blocks the calling thread until setCacheDirectory has stored a value, polling every 100
        // ms and logging about once a second. Interrupts are swallowed, so this never returns
        // without a value.
        while (cache_directory == null) {
            try {
                if (i++ % 10 == 0) {
                    DLog.i("IOHelper", "waiting for IOHelper.cache_directory to have a value");
                }
                Thread.sleep(100, 0);
            } catch (InterruptedException e) {
                // keep waiting
            }
        }

        // The slash is written back to the field so later calls return the same string: "/x/cache"
        // becomes "/x/cache/".
        if (!cache_directory.endsWith("/")) {
            cache_directory = cache_directory + "/";
        }

        return cache_directory;
    }

    public static File getProfileImage() {
        File dir = new File(profile_directory);
        if (!dir.exists() && !dir.mkdir()) {
            // failed to create folder
            return null;
        }
        // The file name depends on the login state at the time of the call, so the same call
        // points to a different file before and after login.
        return new File(getProfileImagePath());
    }

    public static File getUploadProfileImage() {
        File dir = new File(profile_directory);
        if (!dir.exists() && !dir.mkdir()) {
            // failed to create folder
            return null;
        }
        return new File(profile_upload_image_path);
    }

    public static String getProfileImagePath() {
        // A logged-in user gets "<username>.jpg". Otherwise the fixed profile.jpg is used.
        return (!AppController.isLogged()) ? profile_image_path
                : profile_directory + File.separator + AppController.getMe().getUsername() + ".jpg";
    }

    public static void deleteProfileImage() {
        if (isProfileImageSaved()) {
            // The path is resolved again here, so after logout this removes profile.jpg and not
            // the user's own image.
            getProfileImage().delete();
        }
    }

    public static void deleteUploadProfileImage() {
        if (existsUploadProfileImage()) {
            getUploadProfileImage().delete();
        }
    }

    /**
     * Create the directory to store the lansator files..
     *
     * @return the timestamp used for creating the directory for the .raw files.  All
     * subsequent files will then be written into this directory.
     */
    public static String createScanDirectoryBasedOnCurrentTime() {
        // Returns only the timestamp name, not a full path. It is null when the lansator directory,
        // the scan directory or the "temp" folder inside the lansator directory cannot be created.
        // Two calls in the same second share one directory.
        String scanDirectory = null;

        String currentTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        DLog.d("IOHelper", "Timestamp is: " + currentTimeStamp);

        File dir = new File(IOHelper.getLansatorDirectory());
        if (!dir.exists() && !dir.mkdir()) {
            // failed to create folder
            DLog.d("createScanDir", "failed to create directory: " + currentTimeStamp);
        } else {
            File dir2 = new File(IOHelper.getLansatorDirectory() + File.separator + currentTimeStamp);
            if (!dir2.exists() && !dir2.mkdir()) {
                // failed to create folder
                DLog.d("createScanDir", "failed to create directory: " + currentTimeStamp);
            } else {
                File dir3 = new File(IOHelper.getLansatorDirectory() + File.separator
                        + "temp");
                if (!dir3.exists() && !dir3.mkdir()) {
                    // failed to create folder
                    DLog.d("createScanDir", "failed to create directory: " + dir3);
                } else {
                    scanDirectory = currentTimeStamp;
                }
            }
        }

        return scanDirectory;
    }

    /**
     * Shows a message in a dialog and dismisses it after a specified time.
     *
     * @param context  The context.
     * @param message  The message.
     * @param duration Display duration.
     */
    public static void toast(Context context, String message, final int duration) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("");
        dialog.setMessage(message);
        final AlertDialog dialog2 = dialog.create();
        dialog2.show();
        // The Handler binds to the Looper of the calling thread, so this must run on a thread that
        // has one, normally the UI thread.
        Handler handler2 = new Handler();
        // The dialog is shown at once and dismissed after duration milliseconds. With 0 it closes
        // on the next pass of the message loop.
        handler2.postDelayed(
                new Runnable() {
                    public void run() {
                        if (this != null && dialog2 != null)
                            dialog2.dismiss();
                    }
                }, duration);
    }

    /**
     * @param context Activity context.
     * @param message Text to display as a toast.
     */
    public static void toast(Context context, String message) {
        // Shown for 3000 ms, as the callers of the timed form show their messages.
        toast(context, message, 3000);
    }

    /**
     * Records the given app state in the log directory, for debugging purposes.
     *
     * @param stateString DEBUG string to check the state of the app.
     */
    public static void recordAppState(String stateString) {

        String logFile = getLogDirectory() + "/appState.txt";
        if (new File(logFile).exists()) {
            try {
                FileInputStream fIn = new FileInputStream(new File(logFile));

                BufferedReader myReader = new BufferedReader(
                        new InputStreamReader(fIn, "UTF8"));
                // Only the first line of the previous state is read and logged.
                String aDataRow = myReader.readLine();
                DLog.d("appState", "Previous state " + aDataRow);

                myReader.close();
            } catch (Exception e) {
                DLog.printErrorWithStackTrace(e);
            }
        }

        try {
            // FileOutputStream truncates the file, so only the most recent state is kept.
            FileOutputStream fOut = new FileOutputStream(new File(logFile));
            Writer myOutWriter =
                    new BufferedWriter(new OutputStreamWriter(fOut, "UTF8"));
            myOutWriter.append(stateString);

            myOutWriter.flush();

            myOutWriter.close();

            DLog.d("appState", "New state " + stateString);
        } catch (Exception e) {
            DLog.printErrorWithStackTrace(e);
            DLog.e("appState", e.getMessage().toString());
        }
    }

    /**
     * Use for debugging. Prints out the last saved app state before the app was terminated or killed.
     *
     * @return the last app state before the app as killed or terminated
     */
    public static String getLastAppState() {
        // read the file
        String logFile = getLogDirectory() + "/appState.txt";
        // Stays "" when the file is missing or empty, or when reading fails before a line was
        // read.
        String aDataRow = "";
        if (new File(logFile).exists()) {
            try {
                FileInputStream fIn = new FileInputStream(new File(logFile));

                BufferedReader myReader = new BufferedReader(
                        new InputStreamReader(fIn, "UTF8"));
                aDataRow = myReader.readLine();
                if (aDataRow == null) {
                    aDataRow = "";
                }
                DLog.d("appState", "Last recorded state " + aDataRow);
                myReader.close();

            } catch (Exception e) {
                DLog.printErrorWithStackTrace(e);
            }
        }
        return aDataRow;
    }

    /**
     * Sets the cache directory returned by getCacheDirectory.
     *
     * @param cache_directory the cache_directory to set
     */
    public static void setCacheDirectory(String cache_directory) {
        // Passing null makes getCacheDirectory wait again. The value does not need a trailing
        // slash.
        IOHelper.cache_directory = cache_directory;
    }

    /**
     * Decodes the image behind the given URI, inserts it into the media store and
     * returns the resulting URI.
     *
     * @param context Calling context.
     * @param uri     The URI to convert.
     * @return The media store URI of the inserted image as a string.
     */
    public static String getImageUrlWithAuthority(Context context, Uri uri) {
        InputStream in = null;
        String url = null;

        // A null URI or a URI without an authority gives null. Every successful call adds a new
        // entry titled "Title" to the media store.
        if (uri != null && uri.getAuthority() != null) {
            try {
                in = context.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(in);
                if (bmp == null) return url;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, "Title", null);
                if (path != null) url = Uri.parse(path).toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return url;
    }

    /**
     * Returns a small thumbnail bitmap image.
     *
     * @param uri File path represented by a URI.
     * @return A small thumbnail image.
     */
    public static Bitmap getMiniThumbnailBitmap(Uri uri) {
        Bitmap injectedThumb = null;
        // Columns come back in projection order: 0 is the file path, 1 is the stored orientation.
        Cursor cursor = AppController.getInstance().getContentResolver().query(
                uri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION},
                null, null, null);
        String imagePath = null;
        int orientation = 0;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            imagePath = cursor.getString(0);
            if (imagePath != null) {
                try {
                    ExifInterface exif = new ExifInterface(imagePath);
                    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    int rotationAngle = 0;
                    if (rotation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                    if (rotation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                    if (rotation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                    orientation = rotationAngle;
                    // The EXIF thumbnail is tried first. It is cropped to a centered square and
                    // rotated by the EXIF angle.
                    if (exif.hasThumbnail() && exif.getThumbnail() != null) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(exif.getThumbnail(), 0,
                                exif.getThumbnail().length);

                        if (bmp != null) {
                            // The square uses the shorter side: a 640x480 image gives a centered
                            // 480x480 crop.
                            bmp = ThumbnailUtils.extractThumbnail(bmp, Math.min(bmp.getWidth(), bmp.getHeight()),
                                    Math.min(bmp.getWidth(), bmp.getHeight()));
                            if (rotationAngle != 0) {
                                Matrix mat = new Matrix();
                                mat.setRotate(rotationAngle);
                                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
                                cursor.close();
                                return bmp;
                            }
                        }
                        cursor.close();
                        return bmp;
                    }
                } catch (IOException ioe) {
                    // Do nothing.
                }
            }

            int storedOrientation = cursor.getInt(1);
            if (storedOrientation != 0) {
                // The media store holds the orientation in degrees. Any other value means no
                // rotation.
                switch (storedOrientation) {
                    case 90:
                        orientation = 90;
                        break;
                    case 180:
                        orientation = 180;
                        break;
                    case 270:
                        orientation = 270;
                        break;
                    default:
                        orientation = 0;
                        break;
                }
            } else {
                // no orientation in the media store, read it from the image data
                try {
                    InputStream in = AppController.getInstance().getContentResolver().openInputStream(uri);
                    orientation = Exif.getOrientation(in);
                    if (in != null) in.close();
                } catch (IOException e) {
                    // keep the orientation found so far
                }
            }

            cursor.close();
            long id = 0;
            try {
                // parseId throws NumberFormatException when the last path segment is not a number.
                // Such URIs fall back to decoding the full image.
                id = ContentUris.parseId(uri);
            } catch (NumberFormatException n) {
                // Not a media store id, decode the full image instead.
                try {
                    Bitmap mBitmap = MediaStore.Images.Media.getBitmap(
                            AppController.getInstance().getContentResolver(), uri);

                    if (mBitmap != null) {
                        mBitmap = ThumbnailUtils.extractThumbnail(mBitmap, Math.min(mBitmap.getWidth(), mBitmap.getHeight()),
                                Math.min(mBitmap.getWidth(), mBitmap.getHeight()));
                        if (orientation != 0) {
                            Matrix mat = new Matrix();
                            mat.setRotate(orientation);
                            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), mat, true);
                            return mBitmap;
                        }
                        return mBitmap;
                    }
                } catch (IOException e) {
                    return injectedThumb;
                }
            }

            // Media store mini thumbnail for the id. It is null when none exists, and the method
            // then returns null.
            injectedThumb = MediaStore.Images.Thumbnails.getThumbnail(
                    AppController.getInstance().getContentResolver(), id,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);

            if (injectedThumb != null) {
                injectedThumb = ThumbnailUtils.extractThumbnail(injectedThumb, Math.min(injectedThumb.getWidth(), injectedThumb.getHeight()),
                        Math.min(injectedThumb.getWidth(), injectedThumb.getHeight()));

                if (orientation != 0) {
                    Matrix mat = new Matrix();
                    mat.setRotate(orientation);
                    injectedThumb = Bitmap.createBitmap(injectedThumb, 0, 0, injectedThumb.getWidth(), injectedThumb.getHeight(), mat, true);
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }

        // Null when the query returned no cursor or no rows.
        return injectedThumb;
    }

    /**
     * @return returns the path to the 'Lansator' folder in Pictures
     */
    public static String getPictureDirectory() {
        // Prefers Pictures/Lansator and falls back to Pictures itself when Lansator cannot be created.
        // Returns null when neither exists. mkdir creates only Lansator, so Pictures must already
        // exist.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES + File.separator + "Lansator" + File.separator)
                .getAbsolutePath());

        if (storageDir != null) {
            if (!storageDir.exists() && !storageDir.mkdir()) {
                String path = null;
                if (!storageDir.exists()) {
                    File storageDir2 = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).getAbsolutePath());
                    if (storageDir2 != null) {
                        if (storageDir2.exists()) {
                            path = storageDir2.toString();
                            return path;
                        }
                    }
                } else {
                    // mkdir failed but the folder exists, so it was created in the meantime and is
                    // used.
                    path = storageDir.toString();
                    return path;
                }
            } else {
                String path = storageDir.toString();
                return path;
            }
        }
        return null;

    }

    /**
     * @return the path to the 'Lansator' folder in Movies
     */
    public static String getVideoDirectory() {
        // Same fallback as getPictureDirectory, using Movies/Lansator and then Movies.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES + File.separator + "Lansator" + File.separator)
                .getAbsolutePath());

        if (storageDir != null) {
            if (!storageDir.exists() && !storageDir.mkdir()) {
                String path = null;
                if (!storageDir.exists()) {
                    File storageDir2 = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MOVIES).getAbsolutePath());
                    if (storageDir2 != null) {
                        if (storageDir2.exists()) {
                            path = storageDir2.toString();
                            return path;
                        }
                    }
                } else {
                    path = storageDir.toString();
                    return path;
                }
            } else {
                String path = storageDir.toString();
                return path;
            }
        }
        return null;

    }

    public static String humanReadableNumbers(long input) {
        if (input < 1000) {
            return "" + input;
        }
        // exp is the number of whole thousands: 1500 gives exp 1 and "1.5k", 2,500,000 gives exp 2
        // and "2.5M". Values below 1000, negatives included, are printed as is. The largest long
        // reaches exp 6, 'E'.
        int exp = (int) (Math.log(input) / Math.log(1000));
        return String.format("%.1f%s", input / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
    }

    /**
     * Returns the app version code.
     *
     * @return app version code
     */
    public static int getVersionCode() {
        int version = 0;
        try {
            if (context != null) {
                version = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            DLog.printErrorWithStackTrace(e);
        }
        return version;
    }

    /**
     * Returns the version name of the app.
     *
     * @return The version number of the app, empty without a context, null if it can't be found.
     */
    public static String getVersionNumber() {
        String version = "";
        try {
            if (context != null) {
                version = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            DLog.printErrorWithStackTrace(e);
            version = null;
        }

        return version;
    }

    public static boolean isMiniSocial() {
        // With the literal flavor string "universal", this and the three checks below always
        // return false.
        return "universal".contains("miniSocial");
    }

    public static boolean isMiniSocialAL() {
        return "universal".equals("miniSocial");
    }

    public static boolean isSDK() {
        return "universal".equals("sdk");
    }

    public static boolean isSDKal() {
        return "universal".equals("sdk_al");
    }

    /**
     * Returns the app internal directory as a string.
     *
     * @return App internal directory.
     */
    public static String getAppDirectory() {
        // This is the parent of the Fyuses, temp, Logs and Profile directories.
        File file = AppController.getInstance().getFilesDir();
        return file.getAbsolutePath();
    }
}
