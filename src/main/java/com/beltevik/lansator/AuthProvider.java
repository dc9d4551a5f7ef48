/*
 * Content provider that stores a login record in a local SQLite table and serves it to other
 * beltevik apps. Every operation first checks the caller with isBeltevikCaller and returns null or
 * 0 on rejection. insert and update both clear matching rows and then add one row, with update
 * writing a blank record whose logout flag is "1". delete clears rows with the same filter, and
 * query passes the caller's filters straight to the table. The two URL helpers pick this app's or
 * the companion app's provider address from the build flavor.
 */
package com.beltevik.lansator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import androidx.annotation.Nullable;

public class AuthProvider extends ContentProvider {
    private static final String TAG = "AuthProvider";
    public static final String URL_MINISOCIAL = "content://com.beltevik.lansator.AuthProvider/auth";
    private static final String PROVIDER_NAME_MINISOCIAL = "com.beltevik.lansator.AuthProvider";
    private static final String LOGIN_PREFERENCES = "LOGIN_PREFERENCES";
    private final static String PhoneKey = "phoneNumberKey";
    private final static String ThumbURLKey = "thumbURLKey";
    private final static String DescriptionKey = "descriptionKey";
    private final static String LocationKey = "locationKey";
    private final static String NameKey = "NameKey";
    private final static String UsernameKey = "usernameKey";
    private final static String Email = "emailKey";
    /**
     * Column name for the token value. The string stays "phoneKey" and differs from PhoneKey's
     * "phoneNumberKey", so the two columns do not clash.
     */
    private final static String Token = "phoneKey";
    private static final String LoginFlagKey = "LoginFlagKey";

    //Adding the Logout Flag for the Auth Provider
    private static final String LogoutFlagKey = "LogoutFlagKey";

    public static final String URL_SDK = "content://com.beltevik.sdk.AuthProvider/auth";
    private static final String PROVIDER_NAME_SDK = "com.beltevik.sdk.AuthProvider";

    /**
     * For flavor "sdk_al" this returns URL_SDK, and for any other flavor (for example "universal")
     * it returns URL_MINISOCIAL. getOtherAppProviderUrl returns the opposite one.
     */
    public static String getOwnProviderUrl() {

        if (!BuildConfig.FLAVOR.equals("sdk_al")) {

            return URL_MINISOCIAL;
        } else {
            return URL_SDK;
        }


    }


    public static String getOtherAppProviderUrl() {

        if (BuildConfig.FLAVOR.equals("sdk_al")) {
            return URL_MINISOCIAL;
        } else {
            return URL_SDK;
        }


    }


    /*
     * database declarations
     */
    private SQLiteDatabase db;
    /**
     * Database and table share the name "login". Raising DATABASE_VERSION makes onUpgrade drop and
     * recreate the table.
     */
    static final String DATABASE_NAME = "login";
    static final String TABLE_NAME = "login";
    static final int DATABASE_VERSION = 1;
    /**
     * All nine data columns are NOT NULL, so an insert whose values omit any of them fails and
     * insert() returns null.
     */
    static final String CREATE_USER_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " " + Email + " TEXT NOT NULL, "
                    + " " + Token + " TEXT NOT NULL, "
                    + " " + UsernameKey + " TEXT NOT NULL, "
                    + " " + NameKey + " TEXT NOT NULL, "
                    + " " + LocationKey + " TEXT NOT NULL, "
                    + " " + DescriptionKey + " TEXT NOT NULL, "
                    + " " + PhoneKey + " TEXT NOT NULL, "
                    + " " + ThumbURLKey + " TEXT NOT NULL, "
                    + " " + LogoutFlagKey + " TEXT NOT NULL);";
/*
 * Class that creates and manages the provider's database
 */
    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, AuthProvider.DATABASE_NAME, null, AuthProvider.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(AuthProvider.CREATE_USER_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // The upgrade keeps no data: the old table and its stored login are discarded before
            // the fresh schema is created.
            db.execSQL("DROP TABLE " + AuthProvider.TABLE_NAME);
            onCreate(db);
        }

    }


    private DatabaseHelper dbHelper;


    /**
     * initialises the content provider when it is created.
     */
    @Override
    public boolean onCreate() {


        Context context = getContext();
        dbHelper = new DatabaseHelper(context);
        // Opens the database eagerly so every later call uses this single db handle.
        db = dbHelper.getWritableDatabase();
        return (db != null);

    }

    /**
     * The caller passes only if its package name contains "com.beltevik" and it is signed with the
     * same certificate as this app. A null package or null context fails.
     */
    private boolean isBeltevikCaller() {
        String callingPackage = getCallingPackage();
        if (callingPackage == null || !callingPackage.contains("com.beltevik")) {
            return false;
        }
        Context context = getContext();
        if (context == null) {
            return false;
        }
        return context.getPackageManager().checkSignatures(context.getPackageName(), callingPackage)
                == PackageManager.SIGNATURE_MATCH;
    }


    @Nullable
    @Override
    public Uri insert(@Nullable final Uri uri, final ContentValues values) {



        if (isBeltevikCaller()) {

            //Clean the table before inserting
            db.delete(TABLE_NAME, LogoutFlagKey + " > ?", new String[]{"-1"});

            // db.insert returns -1 on failure and AUTOINCREMENT ids start at 1, so rowID > 0 means
            // the row was written.
            long rowID = db.insert(TABLE_NAME, "", values);
            if (rowID > 0) {

                // Observers registered on the given uri are notified only after a successful
                // write.
                getContext().getContentResolver().notifyChange(uri, null);
                return uri;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Cursor query(@Nullable final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {

        if (isBeltevikCaller()) {
            // The caller's selection, arguments, projection and sort order are used unchanged. No
            // grouping or having clause is applied.
            return db.query(TABLE_NAME, projection, selection, selectionArgs, null,
                    null, sortOrder);
        } else {
            return null;
        }
    }

    @Override
    public int delete(@Nullable final Uri uri, final String selection, final String[] selectionArgs) {

        if (isBeltevikCaller()) {
            // The uri and the caller's selection are ignored. The fixed logout-flag filter decides
            // which rows go, and the count of deleted rows is returned.
            return db.delete(TABLE_NAME, LogoutFlagKey + " > ?", new String[]{"-1"});
        } else {

            return 0;
        }
    }

    @Override
    public int update(@Nullable final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {

        if (isBeltevikCaller()) {
            // values and selection are ignored: update always writes a replacement row with every
            // field blank and the logout flag set to "1".
            ContentValues cv = new ContentValues();
            cv.put(Email, "");
            cv.put(Token, "");
            cv.put(UsernameKey, "");
            cv.put(NameKey, "");
            cv.put(LocationKey, "");
            cv.put(DescriptionKey, "");
            cv.put(PhoneKey, "");
            cv.put(ThumbURLKey, "");
            cv.put(LogoutFlagKey, "1");

            //Clean table before writing to it
            db.delete(TABLE_NAME, LogoutFlagKey + " > ?", new String[]{"-1"});

            final long rowID = db.insert(TABLE_NAME, "", cv);
            if (rowID > 0) {
                // Reports one affected row when the blank record was inserted, otherwise 0.
                return 1;
            }
            return 0;
        } else {

            return 0;
        }
    }

    @Override
    public String getType(@Nullable final Uri uri) {
        // No MIME type is declared for any uri.
        return null;
    }
}
