/*
 * Holds one stored passcode row (id, text, and receipt time in milliseconds). Also provides a
 * loader that reads every row of the passcodes table on a background thread, newest first,
 * returning an empty list when the table has none.
 */
package com.weldavik.android.communicator;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a passcode and an "age" for when it was received.
 */
public class Passcode {
    public final int id;
    public final String passcode;
    public final long age;  // System.currentTimeMillis()

    /**
     * Makes a new Passcode Object.
     */
    public Passcode(int id, String passcode, long age) {
        this.id = id;
        this.passcode = passcode;
        this.age = age;
    }

    /**
     * An AsyncTaskLoader that reads all passcodes from the database, newest first.
     */
    public final static class Loader extends AsyncTaskLoader<List<Passcode>> {
        /**
         * Table, columns and sort order for the query. The order of COL fixes the cursor indices
         * read in loadInBackground.
         */
        private static final String NAME = "passcodes";
        private static final String[] COL = {"id", "passcode", "age"};
        private static final String ORDER = "age DESC";

        private final SQLiteDatabase mDB;

        /**
         * Loads passcodes from the given database.
         */
        public Loader(Context context, SQLiteDatabase db) {
            super(context);
            mDB = db;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Every start forces a fresh query, so results are not cached between starts.
            forceLoad();
        }

        @Override
        public List<Passcode> loadInBackground() {
            Cursor c = mDB.query(NAME, COL, null, null, null, null, ORDER);
            List<Passcode> passcodes;

            // An empty cursor gives an immutable empty list. Otherwise the rows are copied newest
            // first into a list sized to the row count.
            if (!c.moveToFirst()) {
                passcodes = ImmutableList.of();
            } else {
                passcodes = new ArrayList<>(c.getCount());
                while (!c.isAfterLast()) {
                    passcodes.add(new Passcode(c.getInt(0), c.getString(1), c.getLong(2)));
                    c.moveToNext();
                }
            }
            // Closed once all rows are copied, since each Passcode holds plain values rather than
            // cursor references.
            c.close();

            return passcodes;
        }
    }
}
