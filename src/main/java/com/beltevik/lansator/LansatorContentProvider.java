/*
 * Keeps a SQLite table named BeltevikSDK whose rows each hold a FILE URI string and a METADATA
 * string, and exposes those rows and their thumbnail files to other apps. On the first query it
 * scans the folders under the lansator directory and adds one row per folder that has a thumbnail,
 * and a preference flag stops it from scanning again. Before each query it grants the calling
 * package read access to every stored URI. A delete removes the matching row, the folder it
 * belongs to and a same-named jpg under DCIM/Camera. Each public provider method opens the
 * database itself, because onCreate does no setup, and the query, insert and delete methods lock
 * on the provider instance.
 */
package com.beltevik.lansator;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import androidx.core.content.FileProvider;
import android.util.Log;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.helpers.AppPreferences;

import beltevik.vislib.LansatorPlacemark;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This content provider keeps a database of the locally stored fyuses and
 * exposes their thumbnails to the outside world.
 */
public class LansatorContentProvider extends ContentProvider {

    static final String TAG = "LansatorContentProvider";

    /** The authority of this content provider, including its scheme. */
    static final String AUTHORITY = "content://com.beltevik.lansator.contentprovider.app";

    /** The content URI for this table. */
    public  static final Uri    BASE_URI    = Uri.parse(AUTHORITY);
    /**
     * The last path segment of this URI is the table name, and query, insert and
     * grantUriPermissionsForAllEntries use it that way.
     */
    public static final Uri     CONTENT_URI = Uri.withAppendedPath(BASE_URI, "BeltevikSDK");
    public static final String SMALL_THUMBNAIL_FILENAME = GlobalConstants.g_THUMBNAIL_SMALL;
    /**
     * populateDb renames a file with this name to SMALL_THUMBNAIL_FILENAME, so after a scan only
     * the small name remains.
     */
    public static final String ORIGINAL_THUMBNAIL_FILENAME = GlobalConstants.g_THUMBNAIL_MINI;
    /**
     * Created on the first openDatabase call and kept for the provider's lifetime.
     */
    private MyDbOpenHelper databasehelper;

    /**
     * openDatabase reassigns this handle on every call, and every database method reads it.
     */
    private SQLiteDatabase database;
    private boolean hasPopulatedDb = false;


    /**
     * Removes the lansator directory's subfolder named by id, then removes DCIM/Camera/<id>.jpg on
     * external storage; for id "abc" these are <lansator_directory>/abc and DCIM/Camera/abc.jpg.
     * If the folder does not resolve to a direct child of the lansator directory, the method
     * returns before deleting either file.
     */
    private void deleteEntry(String id){

        String lansatorIntermediateFolder = IOHelper.lansator_directory+File.separator+id;
        File lansatorFolder = new File(lansatorIntermediateFolder);
        // An id such as "../x" resolves outside the lansator directory, so nothing is deleted for
        // it.
        if (!isDirectChildOfLansatorDirectory(lansatorFolder))
            return;
        deleteRecursive(lansatorFolder);

        File externalStorageDir = Environment.getExternalStorageDirectory();
        String externalFilename = externalStorageDir.getAbsolutePath() + "/DCIM/Camera" + File.separator + id + ".jpg";
        File externalFile = new File(externalFilename);

        if(externalFile.exists())
            externalFile.delete();
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so the check compares real locations rather
     * than path text. An IOException counts as false, so the caller skips the deletion.
     */
    private boolean isDirectChildOfLansatorDirectory(File folder) {
        try {
            File base = new File(IOHelper.lansator_directory).getCanonicalFile();
            File parent = folder.getCanonicalFile().getParentFile();
            // The parent is null when the folder resolves to the file system root.
            return parent != null && parent.equals(base);
        } catch (IOException e) {
            DLog.printErrorWithStackTrace(e);
            return false;
        }
    }

    /**
     * Builds a text dump of every row, with one "column: value" line per column and a blank line
     * after each row.
     */
    private String getTableAsString(SQLiteDatabase db, String tableName) {
        String tableString = String.format("Table %s:\n", tableName);
        Cursor allRows  = db.rawQuery("SELECT * FROM " + tableName, null);
        if (allRows.moveToFirst() ){
            String[] columnNames = allRows.getColumnNames();
            do {
                for (String name: columnNames) {
                    tableString += String.format("%s: %s\n", name,
                            allRows.getString(allRows.getColumnIndex(name)));
                }
                tableString += "\n";

            } while (allRows.moveToNext());
        }

        return tableString;
    }


    /**
     * Reads column 1 of every row as a URI and grants the calling package read permission on it.
     * getCallingPackage refers to the app making the current provider call, so this only applies
     * while a call such as query is in progress.
     */
    private void grantUriPermissionsForAllEntries(Context context, SQLiteDatabase database,
                                                  String databaseName) {
        Cursor cursor = null;

        if (database == null || context == null || databaseName == null)
            return;

        try {
            String selectQuery = "SELECT * FROM " + databaseName;
            cursor = database.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    // A null value in column 1 makes Uri.parse throw. The catch below then stops
                    // the loop, and the rows after it get no grant.
                    Uri entry = Uri.parse(cursor.getString(1));
                    context.grantUriPermission(getCallingPackage(), entry, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } while (cursor.moveToNext());
            }

        }catch (Exception e){
            DLog.printErrorWithStackTrace(e);
        }
        finally {
            // The cursor is closed whether the loop finished or failed.
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Adds a row only when no row already has the same FILE string, so scanning twice does not
     * create duplicates. For id "abc", dates 1000, latitude 1.5, longitude 2.0 and size 640x480,
     * METADATA becomes
     * "id=abc&date_taken=1000&date_modified=1000&latitude=1.5&longitude=2.0&width=640&height=480".
     */
    private void insertDbEntry( Uri uri, String id, long date_taken, long date_modified, float latitude, float longitude, int width, int height)
    {
        // this appears to be a lansator
        String directory = new File(uri.getPath()).getParent();
        // Only the existence of a row matters, so one row is enough.
        String query_string = "SELECT * FROM BeltevikSDK WHERE FILE = ? LIMIT 1;";
        Cursor cursor = database.rawQuery(query_string, new String[]{uri.toString()});

        if (cursor != null && cursor.moveToFirst()) {
            String returnedDirectory = cursor.getString(1);
            // entry exists
        }
        else
        {
            // Create desired metadata
            String metadata = "id=" + id +"&date_taken=" + date_taken + "&date_modified=" + date_modified + "&latitude=" + latitude + "&longitude=" + longitude + "&width=" + width + "&height=" + height;
            //Insert new entry into the database
            ContentValues newEntry = new ContentValues();
            DLog.d(TAG, "Inserting new entry: " + uri.toString());
            newEntry.put("FILE", uri.toString());
            newEntry.put("METADATA", metadata);
            database.insert("BeltevikSDK", null, newEntry);
            // Observers of the URI are notified only when a row was actually inserted.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Walks the direct subfolders of the lansator directory, skipping "upload" and "temp". For
     * each remaining folder it adds a row keyed by a FileProvider URI for the small thumbnail,
     * using the folder name as id.
     */
    private void populateDb( Context context) {
        File[] files = new File(IOHelper.getLansatorDirectory()).listFiles();
        List<String> viewedDirectories = new ArrayList<String>();

        List<File> fileNames = new ArrayList<File>();

        // listFiles returns null when the path is not a readable directory, and then no rows are
        // added.
        if (files != null && files.length > 0) {
            for (File file : files) {
                if( file.isDirectory())
                {
                    if (file.getName().equals("upload") || file.getName().equals("temp")) {
                        // skip upload and temp dir
                    } else {
                        File smallThumbnailFile = new File(file + File.separator + SMALL_THUMBNAIL_FILENAME);
                        File thumbnailFile = new File(file + File.separator + ORIGINAL_THUMBNAIL_FILENAME);

                        // The rename runs before the existence check, so a folder that holds only
                        // the original-named thumbnail still gets a row.
                        if (thumbnailFile.exists()) {
                            thumbnailFile.renameTo(smallThumbnailFile);
                        }

                        if (smallThumbnailFile.exists()) {
                            viewedDirectories.add(smallThumbnailFile.getParent());

                            // The thumbnail's last-modified time is used for both date_taken and
                            // date_modified.
                            Date date = new Date(smallThumbnailFile.lastModified());
                            LansatorClass fakeLansatorObject = new LansatorClass();

                            // Loads the folder's data so the placemark coordinates and the
                            // processed size can go into the metadata.
                            fakeLansatorObject.readFromFilePath(file.getAbsolutePath());

                            LansatorPlacemark placemark = fakeLansatorObject.getPlacemark();
                            // The authority string must match the FileProvider declared in the
                            // manifest. getUriForFile throws IllegalArgumentException for files
                            // outside that provider's configured paths.
                            insertDbEntry(FileProvider.getUriForFile(context, "com.beltevik.lansator.fileprovider.app", smallThumbnailFile), file.getName(), date.getTime(), date.getTime(), placemark.getLatitude(), placemark.getLongitude(), (int) fakeLansatorObject.getProcessedSize().width, (int) fakeLansatorObject.getProcessedSize().height);

                        }
                    }
                }

            }
        }

    }

    /**
     * The where argument is used as the FILE value itself, not as an SQL clause, and uri and args
     * are ignored. For a where value ending ".../abc/thumb.jpg", the row with that FILE is removed
     * and deleteEntry("abc") runs. The method returns 0 once file cleanup is attempted and -1
     * otherwise, not the number of rows deleted.
     */
    @Override
    public int delete(Uri uri, String where, String[] args) {
        synchronized (this)
        {
            int success = -1;
            openDatabase(getContext());
            String whereClause = "FILE=?";
            // The row count is only logged.
            int res = database.delete("BeltevikSDK", whereClause, new String[]{where});
            DLog.d(TAG, "Delete: " + res);
            getContext().getContentResolver().notifyChange(Uri.parse(where), null);

            File toDelete = new File(where);
            String id = null;

            if(toDelete.getParentFile()!=null){
                id = toDelete.getParentFile().getName();
                if(id!=null)
                {
                    deleteEntry(id);
                    success = 0;
                }

            }

            return success;
        }


    }

    /**
     * Deletes children before their parent, because File.delete only removes a directory once it
     * is empty.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes the values unchanged into the BeltevikSDK table. It returns BASE_URI with the new row
     * id appended, so row 7 gives BASE_URI followed by /7, or null when SQLite reports -1.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri __retVal = null;

        synchronized (this)
        {
            openDatabase(getContext());
            long id =  database.insert(CONTENT_URI.getLastPathSegment(), null, values);

            if(id>-1){
                __retVal = ContentUris.withAppendedId(BASE_URI,id);
            }else {
                Log.e(TAG,"Failed to insert entry!");
            }
        }
        return __retVal;
    }

    /**
     * Nothing is opened here; the database is opened lazily by the provider methods.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Method handling the opening the database.
     * @param _context
     */
    public void openDatabase(Context _context) throws SQLiteException {
        // The helper is created once and reused, so repeated calls only fetch the database handle
        // again.
        if(databasehelper==null)
        {
            databasehelper=new MyDbOpenHelper(_context);
        }
        // If a writable database cannot be opened, this falls back to a read-only handle, and
        // later writes through it fail.
        try{
            database = databasehelper.getWritableDatabase();
        }catch(SQLiteException sqle){
            database = databasehelper.getReadableDatabase();
        }
    }
    /**
     * The uri is ignored, and the query always reads the BeltevikSDK table.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where,String[] whereArgs, String sortOrder) {
        Cursor cursor = null;

        synchronized (this)
        {
            try
            {
                openDatabase(getContext());

                AppPreferences preferences= AppController.getInstance().component().getPreferences();

                // Within this class, rows come from a scan only once, while the preference is
                // unset. Folders created later are not added by later queries.
                if(!preferences.getDatabasePopulated()){
                    populateDb(getContext());
                    preferences.saveDatabasePopulated();
                }

                // The grants run before the cursor is built, so the caller can open each URI that
                // the cursor returns.
                grantUriPermissionsForAllEntries(getContext(), database, LansatorContentProvider.CONTENT_URI.getLastPathSegment());
                cursor = database.query(LansatorContentProvider.CONTENT_URI.getLastPathSegment(), projection, where, whereArgs, null, null, sortOrder);
            }
            catch(SQLException sqle)
            {
                DLog.printErrorWithStackTrace(sqle);
                cursor = null;
            }
        }
        //Return null if the query failed
        return cursor;
    }

    /**
     * Updates are not applied, and the method always reports 0 rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
