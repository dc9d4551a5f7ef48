/*
 * Serves the "login" table of the database opened through AuthDatabaseHelper to other apps, but
 * only to callers that pass isCallerAllowed. onCreate opens one writable database and keeps it in
 * a field that every other method uses. Each of query, insert, delete and update checks the caller
 * first and returns null or 0 when refused. Before insert and update write a row, they delete
 * every row whose LogoutFlagKey is above -1.
 */
package com.beltevik.lansator.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import unnamed.AuthDatabaseHelper;
import unnamed.CameraConfig;

/**
 * A content provider that gives the app's own packages access to the stored login info (user names, profile image, etc.)
 */

public class AuthProvider extends ContentProvider {

    /**
     * Opened once in onCreate and shared by all later calls, so no method may run before onCreate
     * succeeds.
     */
    private SQLiteDatabase database;
    private AuthDatabaseHelper dbHelper;
    
    /**
     * Returns a fixed URI string for the "auth" path after calling CameraConfig.ensureLoaded.
     */
    public static String getContentUri() {
		CameraConfig.ensureLoaded();
		return "content://com.beltevik.lansator.providers.AuthProvider/auth";
	}

    public static String getAuthUri() {
        return getContentUri();
    }
    
    /**
     * Only packages whose name contains "com.beltevik" and whose signing certificates match this
     * app's pass; a null calling package is refused.
     */
    private boolean isCallerAllowed() {
        String caller = getCallingPackage();
        if (caller == null || !caller.contains("com.beltevik")) {
            return false;
        }
        Context context = getContext();
        // Calling-package name checks alone are not enough: this also requires the caller's
        // signing certificates to match this app's, and any result other than SIGNATURE_MATCH
        // refuses the caller.
        return context.getPackageManager().checkSignatures(caller, context.getPackageName()) == PackageManager.SIGNATURE_MATCH;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new AuthDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        // Returning false reports that the provider failed to start.
        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        if (isCallerAllowed()) {
            // projection, selection, selectionArgs and sortOrder go straight to the "login" table,
            // and the uri is ignored.
            c = database.query("login", projection, selection, selectionArgs, null, null, sortOrder);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID = 0;
        if (isCallerAllowed()) {
            // delete all rows in login table.
            database.delete("login", "LogoutFlagKey > ?", new String[] { "-1"});
            // insert returns -1 on failure, so checking rowID > 0 sends back a null uri whenever
            // nothing was written.
            rowID = database.insert("login", "", values);
            if (rowID > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            } else {
                uri = null;
            }
        } else  {
            uri = null;
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rc = 0;
        if (isCallerAllowed()) {
            // selection and selectionArgs are ignored; the same fixed clause as insert decides
            // which rows go, and the count of removed rows is returned.
            rc = database.delete("login", "LogoutFlagKey > ?", new String[] { "-1"});
        }
        return rc;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        boolean success = false;
        if (isCallerAllowed()) {
            // The passed values are ignored; the table is reset to one row with blank text columns
            // and LogoutFlagKey set to "1".
            ContentValues contentValues = new ContentValues();
            contentValues.put("emailKey", "");
            contentValues.put("phoneKey", "");
            contentValues.put("usernameKey", "");
            contentValues.put("NameKey", "");
            contentValues.put("locationKey", "");
            contentValues.put("descriptionKey", "");
            contentValues.put("phoneNumberKey", "");
            contentValues.put("thumbURLKey", "");
            contentValues.put("LogoutFlagKey", "1");
            // first delete all entries in login table.
            database.delete("login", "LogoutFlagKey > ?", new String[] { "-1"});

            // then attempt to insert new values.
            long rowID = database.insert("login", "", contentValues);
            success = (rowID > 0);
        }
        // Reports 1 only when the new row was inserted, not how many rows were deleted or changed.
        return success ? 1 : 0;
    }
}
