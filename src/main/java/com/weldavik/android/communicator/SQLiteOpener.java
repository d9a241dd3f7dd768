/*
 * Opens the passcode database at version 1 and, on first open, creates the passcodes table.
 */
package com.weldavik.android.communicator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteOpener extends SQLiteOpenHelper {
    public static final String NAME = "lar_communicator.db";
    public static final int VERSION = 1;

    public SQLiteOpener(Context context) {
        this(context, null /* factory */);
    }

    public SQLiteOpener(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, NAME, factory, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Passcode is UNIQUE, so inserting a duplicate fails; age is a required integer, and id
        // increases on its own.
        db.execSQL("CREATE TABLE passcodes (" +
                       "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                       "age INTEGER NOT NULL," +
                       "passcode TEXT UNIQUE NOT NULL" +
                  ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
