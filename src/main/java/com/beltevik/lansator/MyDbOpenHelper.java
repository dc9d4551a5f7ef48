/*
 * Opens the version-1 SQLite database my.db and, when it is first created, builds one BeltevikSDK
 * table with an autoincrementing integer FILENAME key and non-null FILE and METADATA text columns.
 * The constructor opens the writable database at once, which runs onCreate for a new file;
 * upgrades do nothing.
 */
package com.beltevik.lansator;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDbOpenHelper extends SQLiteOpenHelper{

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    SQLiteDatabase db;

    public MyDbOpenHelper(Context context) {
        super(context, "my.db", null, 1);
        db = this.getWritableDatabase();


    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        final String SQL_CREATE_LANSATOR_TABLE = "CREATE TABLE " + "BeltevikSDK" + " (" +
                "FILENAME" + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                " FILE" + TEXT_TYPE + " NOT NULL"+COMMA_SEP +
                "METADATA" + TEXT_TYPE +" NOT NULL );";

        try{
            db.execSQL(SQL_CREATE_LANSATOR_TABLE);
        }
        catch(SQLException e){
            // Errors are logged, not rethrown, so the database can open without the table.
            Log.e("SQL","error: "+e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
    }

}
