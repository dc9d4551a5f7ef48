/*
 * Reads rows with the FILENAME, FILE and METADATA columns from the app's content provider and
 * takes lansator information from the FILE column. Two methods look only at the last row, one
 * returning its decoded thumbnail and directory name and the other its lansator id, while the
 * third turns every row into a GalleryDataEntry. Each method opens its own cursor and closes it in
 * a finally block, so early returns close it too. In each method the lansator directory name is
 * the name of the parent folder of the FILE path.
 */
package com.beltevik.lansator.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.GalleryDataEntry;
import com.beltevik.lansator.IOHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container class for helper methods dealing with local Fyuses.
 */
public class LocalLansatorUtils {

  private static final String TAG = LocalLansatorUtils.class.toString();
  private static final boolean VERBOSE = false;

  /**
   * The caller passes a one-element array that receives the directory name, and it is written only
   * when the method gets as far as decoding. The method returns null for an empty table or when
   * the descriptor cannot be opened, and the decoded bitmap can itself be null if the data is not
   * an image.
   */
  public static Bitmap getLastThumbFromDb(Context context, String[] outDirName) {
    ContentResolver cr = context.getContentResolver();
    Bitmap mBitmap = null;
    String[] columns = {
            "FILENAME",
            "FILE",
            "METADATA"
    };

    Cursor cursor = cr.query(Uri.parse("content://com.beltevik.lansator.contentprovider.app"), columns, null, null, null);
    if (cursor != null) {
      ParcelFileDescriptor pfd = null;

      try {
        try {
          cursor.moveToLast();
          // An empty cursor counts as before-first, so an empty table returns null here.
          if (cursor == null || cursor.isBeforeFirst()) {
            return null;
          }
          // grab the metadata if there is any
          String actFile = "";
          String actMetadata = "";

          if (!cursor.isBeforeFirst()) {
            // The indexes follow the columns array: 1 is FILE and 2 is METADATA.
            actFile = cursor.getString(1);
            actMetadata = cursor.getString(2);
            Uri imageUri = Uri.parse(actFile);
            try {
              pfd = context.getContentResolver().openFileDescriptor(imageUri, "r");
            } catch (FileNotFoundException e) {
              DLog.printErrorWithStackTrace(e);
            }

            if (pfd == null) {
              return null;
            }

            FileDescriptor fd = pfd.getFileDescriptor();
            mBitmap = BitmapFactory.decodeStream(new FileInputStream(fd));
            // FILE is parsed as a URI to open the descriptor but is also treated as a plain path
            // here; a FILE ending in ".../abc/thumb.jpg" gives "abc".
            File dir = new File(actFile).getParentFile();
            outDirName[0] = dir.getName();
            return mBitmap;
          }
        } catch (SQLException e) {
          DLog.printErrorWithStackTrace(e);
        }
      } finally {
        // This also runs on the early null returns, so the cursor and any opened descriptor are
        // closed on every path.
        if (!cursor.isClosed()) cursor.close();
        if (pfd != null)
          try {
            pfd.close();
          } catch (IOException e) {
            DLog.e(TAG, e.toString());
          }
      }
    }
    return mBitmap;
  }

  /**
   * The result is null when the query gives no cursor or no rows, and an empty string when the
   * query throws an SQLException.
   */
  public static String getMostRecentLansatorId(Context context) {
    String lansatorId = null;
    ContentResolver cr = context.getContentResolver();

    String[] columns = {
            "FILENAME",
            "FILE",
            "METADATA"
    };

    Cursor cursor = cr.query(Uri.parse("content://com.beltevik.lansator.contentprovider.app"), columns, null, null, null);
    if (cursor != null) {
      try {
        try {
          cursor.moveToLast();
          if (cursor == null || cursor.isBeforeFirst()) {
            return null;
          }

          // grab the metadata if there is any
          String actFile = "";
          String actMetadata = "";

          if (!cursor.isBeforeFirst()) {
            actFile = cursor.getString(1);
            actMetadata = cursor.getString(2);
            Uri imageUri = Uri.parse(actFile);
            List<String> pathSegments = imageUri.getPathSegments();
            // It takes the second-to-last URI path segment; for a path "/data/abc/raw" the
            // segments are [data, abc, raw] and the result is "abc".
            lansatorId = pathSegments.get(pathSegments.size() - 2);
          }
        } catch (SQLException e) {
          DLog.printErrorWithStackTrace(e);
          lansatorId = "";
        }
      } finally {
        if (!cursor.isClosed()) cursor.close();
      }

    }
    return lansatorId;
  }

  /**
   * Entries follow the cursor's row order. When there is no cursor or no rows an immutable empty
   * list is returned, and an SQLException partway through returns the entries built up to that
   * point.
   */
  public static List<GalleryDataEntry> getLocalFyuses(Context context) {
    List<GalleryDataEntry> fyuses = new ArrayList<>();
    ContentResolver cr = context.getContentResolver();

    String[] columns = {
            "FILENAME",
            "FILE",
            "METADATA"
    };

    Cursor cursor = cr.query(Uri.parse("content://com.beltevik.lansator.contentprovider.app"), columns, null, null, null);
    if (cursor == null) {
      return Collections.emptyList();
    } else {
      try {
        cursor.moveToFirst();
        if (cursor == null || cursor.isAfterLast()) {
          // there is nothing in the DB yet
          return Collections.emptyList();
        }

        // build a gallery entry for each lansator in the DB
        while (!cursor.isAfterLast()) {

          // grab file location from DB
          String actFile = cursor.getString(1);
          File actDir = new File(actFile);

          GalleryDataEntry entry = new GalleryDataEntry();

          // The directory name comes from the parent of the FILE path, but both paths are rebuilt
          // under IOHelper.getLansatorDirectory().
          entry.directory = new File(actDir.getParent()).getName();
          // The thumbnail path is built whether or not thumb.jpg exists, and it is rooted at the
          // lansator directory rather than at the stored FILE location.
          entry.contentPath = new File(IOHelper.getLansatorDirectory() + File.separator + entry.directory + File.separator + "thumb.jpg").toString();

          fyuses.add(entry);
          // The presence of uploaded.txt marks the lansator as uploaded.
          if (new File(IOHelper.getLansatorDirectory() + File.separator + entry.directory + File.separator + "uploaded.txt").exists()) {
            // The entry is already in the list, so setting the flag after the add still changes
            // the listed object.
            entry.isUploaded = true;
          }

          // Without this step the loop would never reach after-last and would not end.
          cursor.moveToNext();
        }
      } catch (SQLException e) {
        DLog.printErrorWithStackTrace(e);
      } finally {
        if (!cursor.isClosed()) cursor.close();
      }
    }
    return fyuses;
  }
}
