package com.beltevik.lansator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
* Class that creates and manages the provider's database
*/
class AuthProvider$DatabaseHelper extends SQLiteOpenHelper {

        AuthProvider$DatabaseHelper(Context context) {
            super(context, AuthProvider.DATABASE_NAME, null, AuthProvider.DATABASE_VERSION);
        }

        /**
         * Runs only when the database file is first created.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(AuthProvider.CREATE_USER_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Any version change drops the stored login data. Plain DROP TABLE fails if the table
            // is missing.
            db.execSQL("DROP TABLE " + AuthProvider.TABLE_NAME);
            onCreate(db);
        }

}
