/*
 * Scans the public fyuses directory and records each capture folder's thumbnail in the BeltevikSDK
 * table, then serves that table to other packages. Each row stores the thumbnail's FileProvider
 * content URI and a query-string metadata line. query opens the database and runs the directory
 * scan once, guarded by a "databasePopulated" preference. It then grants the calling package read
 * access to every stored URI before returning the table. delete removes the row whose FILE matches
 * the selection string, then removes that capture's folder and its camera-folder jpg. query,
 * delete and insert call openDatabase first, which sets the shared database field the other
 * methods rely on.
 */
package com.beltevik.lansator.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import app.config.AppConstants;
import app.di.AppComponent;
import app.feed2.AppLog;
import app.lansator.capture.LansatorFactory;
import app.util.DatabaseHelper;
import app.util.MediaUtils;
import app.util.PreferencesManager;

import com.beltevik.lansator.AppController;

import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorPlacemark;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Exposes the fyuses through the BeltevikSDK table.
 */
public class LansatorContentProvider extends ContentProvider {
  static {
    // the indexer makes Lansator objects (native) before it calls LansatorFactory, which loads it too
    System.loadLibrary("vislib_jni");
  }

  public static final String LOG_TAG = "LansatorContentProvider";
  public static final Uri contentUri = Uri.parse("content://com.beltevik.lansator.contentprovider.app");
  public static final Uri sdkUri = Uri.withAppendedPath(contentUri, "BeltevikSDK");
  /**
   * Thumbnail each capture folder must contain; folders without it are skipped by the scan.
   */
  public static final String targetFileName = AppConstants.thumbnail125File;
  /**
   * Older thumbnail name; when present the scan renames it to targetFileName before checking for
   * the target.
   */
  public static final String legacyFileName = AppConstants.miniImageFile;
  /**
   * Created lazily by openDatabase and reused afterwards.
   */
  public DatabaseHelper dbHelper;
  /**
   * Null until openDatabase runs; indexLansatorDirectories uses it without a check, so the
   * database must be opened first.
   */
  public SQLiteDatabase database;

  public final void indexLansatorDirectories(Context context) {

    // A null path means the directory is unavailable; the method logs and indexes nothing.
    String path = MediaUtils.getPublicFyusesPath();
    if (path == null) {
      AppLog.logError(LOG_TAG, "Could not create directory. Most likely permission not yet granted.");
      return;
    }

    File root = new File(path);
    // listFiles yields null when the path is not a readable directory, which the check below
    // treats like an empty folder.
    File[] fileListArr = root.listFiles();

    ArrayList<String> resultList = new ArrayList<>();
    List<File> fileList = new ArrayList<>();

    String id;
    String date_taken;
    String date_modified;
    float lat;
    float lon;
    int width;
    int height;

    if (fileListArr != null && fileListArr.length > 0) {
      for (File aFileListArr : fileListArr) {
        // Only subdirectories count as captures; "upload" and "temp" are working folders and are
        // skipped.
        if (aFileListArr.isDirectory() &&
            !aFileListArr.getName().equals("upload") &&
            !aFileListArr.getName().equals("temp")) {
          File file;

          File target = new File(aFileListArr + File.separator + targetFileName);
          File legacy = new File(aFileListArr + File.separator + legacyFileName);

          if (legacy.exists()) {
            legacy.renameTo(target);
          }

          if (target.exists()) {
            file = target;
          } else {
            continue;
          }

          resultList.add(file.getParent());

          Date fileDate = new Date(file.lastModified());
          Lansator fyu = new Lansator();
          // Fills fyu from the capture folder; the placemark and processed size below come from
          // this load.
          LansatorFactory.loadFromMagicFile(fyu, aFileListArr.getPath());
          LansatorPlacemark placemark = fyu.getPlacemark();
          // This content URI string is the row's FILE key, both for the duplicate check and for
          // later deletes.
          Uri fileUri = FileProvider.getUriForFile(context, "com.beltevik.lansator.fileprovider.app", file);

          id = aFileListArr.getName();
          // Both dates come from the thumbnail's last-modified time, in milliseconds since the
          // epoch.
          date_taken = Long.toString(fileDate.getTime());
          date_modified = Long.toString(fileDate.getTime());
          lat = placemark.getLatitude();
          lon = placemark.getLongitude();
          // Processed size is truncated to int pixels.
          width = (int) fyu.getProcessedSize().width;
          height = (int) fyu.getProcessedSize().height;
          String parentFolder = (new File(fileUri.getPath())).getParent();

          // check if this is already in the database
          String query = "SELECT * FROM BeltevikSDK WHERE FILE = ? LIMIT 1;";
          // Looks up an existing row by FILE so a rescan does not insert duplicates.
          Cursor cursor = database.rawQuery(query, new String[] {fileUri.toString()});

          // Existing rows are left as they are; only new thumbnails are inserted.
          if (cursor != null && cursor.moveToFirst()) {
            // aready in the database
            String metaData = cursor.getString(1);
          } else {
            // new object - let's insert it
            String metaData =
                "id=" + id +
                    "&date_taken=" + date_taken +
                    "&date_modified=" + date_modified +
                    "&latitude=" + lat +
                    "&longitude=" + lon +
                    "&width=" + width +
                    "&height=" + height;

            ContentValues values = new ContentValues();
            AppLog.logDebug(LOG_TAG, new StringBuilder("Inserting new entry: ").append(fileUri.toString()).toString());
            values.put("FILE", fileUri.toString());
            values.put("METADATA", metaData);
            database.insert("BeltevikSDK", null, values);
            // Tells observers of this thumbnail URI that a row was added.
            getContext().getContentResolver().notifyChange(fileUri, null);
          }
          if (cursor != null)
            cursor.close();
        }
      }
    }
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Cursor cursor = null;
    try {
      openDatabase(getContext());
      final AppComponent appComponent = (AppComponent) AppController.instance.getAppComponent();
      final PreferencesManager preferences = appComponent.getPreferencesManager();

      // The flag is kept as a string; Boolean.valueOf is true only for "true" ignoring case, so a
      // missing value triggers the scan.
      final String status = preferences.getDatabasePreferences().prefs.getString("databasePopulated", "false");
      if (!Boolean.valueOf(status)) {
        indexLansatorDirectories(getContext());
        // The flag is set whether or not the scan found any folders, so later queries skip the
        // scan while it stays "true".
        preferences.putString2(preferences.getDatabasePreferences(), "databasePopulated", "true");
      }

      // Permissions are granted before the cursor is returned so the caller can open every listed
      // URI.
      grantUriPermissions(getContext(), database, "BeltevikSDK");

      cursor = database.query("BeltevikSDK", projection, selection, selectionArgs, null, null, sortOrder);
    } catch (Exception e) {
      AppLog.logException(e);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    // No MIME type of its own: asking the resolver for sdkUri's would call this method again.
    return null;
  }

  /**
   * Nothing is opened here; the database is opened on the first query, insert or delete.
   */
  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * Updates are not applied; it always reports zero rows changed.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  /**
   * Falls back to a read-only handle when a writable one cannot be opened.
   */
  public void openDatabase(Context ctx) throws SQLiteException {
    if (dbHelper == null) {
      dbHelper = new DatabaseHelper(ctx);
    }
    try {
      database = dbHelper.getWritableDatabase();
    } catch (SQLiteException ex) {
      database = dbHelper.getReadableDatabase();
    }
  }

  /**
   * Returns silently on any null argument. Otherwise it reads column index 1 of each row as a URI
   * and grants the calling package read access to it.
   */
  public final void grantUriPermissions(Context context, SQLiteDatabase database, String database_table) {
    if (database == null)
      return;
    if (context == null)
      return;
    if (database_table == null)
      return;

    // grant the calling package read permission for all images in the database
    Cursor cursor = null;
    try {
      String temp = "SELECT * FROM " + database_table;
      cursor = database.rawQuery(temp, null);
      if (cursor.moveToFirst()) {
        do {
          // get uri
          String str = cursor.getString(1);
          Uri uri = Uri.parse(str);
          // grant read permission
          context.grantUriPermission(this.getCallingPackage(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      AppLog.logException(e);
    } finally {
      // Closes the cursor even when parsing or granting throws.
      cursor.close();
    }
  }

  /**
   * Depth-first: children are removed before their parent, since a directory must be empty before
   * File.delete can remove it.
   */
  public void deleteRecursively(File directory) {
    if (directory.isDirectory())
      for (File child : directory.listFiles())
        deleteRecursively(child);

    directory.delete();
  }

  public final void deleteLansatorFiles(String lansatorId) {
    // Only a bare folder name is accepted, so the deleted path stays directly under
    // publicFyusesDir.
    if (!isPlainName(lansatorId)) {
      AppLog.logError(LOG_TAG, "Invalid lansator id: " + lansatorId);
      return;
    }
    File lansatorDir = new File(MediaUtils.publicFyusesDir, lansatorId);
    deleteRecursively(lansatorDir);

    // delete the copy in the camera folder
    String uncroppedVideo = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera" + File.separator + lansatorId + ".jpg";
    File videoFile = new File(uncroppedVideo);
    if (videoFile.exists()) {
      videoFile.delete();
    }
  }

  /**
   * "abc" passes; "", ".", "..", "a/b" and "a\\b" are rejected.
   */
  private static boolean isPlainName(String name) {
    return name != null
        && !name.isEmpty()
        && !name.equals(".")
        && !name.equals("..")
        && name.indexOf('/') < 0
        && name.indexOf('\\') < 0
        && !name.contains(File.separator);
  }

  /**
   * The selection is not SQL: it is the FILE URI string, used both as the row key and to find the
   * capture folder; uri and selectionArgs are ignored.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int cnt;
    synchronized (this) {
      openDatabase(getContext());
      String uriString = "FILE=?";
      cnt = database.delete("BeltevikSDK", uriString, new String[] {selection});
      AppLog.logDebug(LOG_TAG, "Delete: " + cnt);

      getContext().getContentResolver().notifyChange(Uri.parse(selection), null);

      // get parent directory
      File lansatorDir = new File(selection);
      // Returns -1 when no folder can be derived, after the row has already been deleted.
      if (lansatorDir.getParentFile() == null) return -1;
      String _path = lansatorDir.getParentFile().getName();
      if (_path == null) return -1;

      //Time to delete the lansator files
      deleteLansatorFiles(_path);
    }
    return cnt;
  }

  /**
   * Values go into the table unchanged; for row id 7 the result is contentUri with "/7" appended.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    synchronized (this) {
      openDatabase(getContext());
      long id = database.insert("BeltevikSDK", null, values);
      if (id > -1) {
        return ContentUris.withAppendedId(contentUri, id);
      } else {
        AppLog.logError(LOG_TAG, "Failed to insert entry!");
        return null;
      }
    }
  }
}
