/*
 * Opens a version-1 SQLite database file and, the first time, creates one table with an
 * autoincrement integer key and two required text columns. The constructor asks for a writable
 * database straight away, so onCreate runs during construction and not on a later call. A failing
 * CREATE statement is logged and not thrown.
 */
package app.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.feed2.AppLog;
import app.util2.StringUtil;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "my.db", null, 1);
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE BeltevikSDK (FILENAME INTEGER PRIMARY KEY AUTOINCREMENT, FILE TEXT NOT NULL,METADATA TEXT NOT NULL );";
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            AppLog.logError("SQL", StringUtil.newBuilder("error: ").append(e.getMessage()).toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
