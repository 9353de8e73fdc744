/*
 * Keeps a SQLite table that maps each URL to a long hash, with a unique constraint allowing one
 * row per URL. setHash inserts or updates a URL's row, getHash reads it back as a HashRecord, and
 * removeByHash or clear delete rows. Every instance shares one static helper, whose database file
 * lives under the folder given to the first constructor call.
 */
package com.zenmevio.adblocker.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * A database to store the index of
 * the favicon-cache.
 */
class IndexDatabase {

    /**
     * When found is false, hash is 0, so callers must check found because 0 can also be a real
     * hash.
     */
    static class HashRecord {
        final boolean found;
        final long hash;

        HashRecord(boolean found, long hash) {
            this.found = found;
            this.hash = hash;
        }
    }

    private final static String TABLE_NAME = "hashTable";
    private final static String ID = "_id";
    private final static String URL = "url";
    private final static String HASH = "hash";

    /**
     * Static, so the context and folder of the first instance decide the database file for all
     * later ones.
     */
    private static DatabaseHelper helper;

    IndexDatabase(Context context, String baseFolder) {
        if (helper == null) {
            File folder = context.getDir(baseFolder, Context.MODE_PRIVATE);
            String path = new File(folder, "indexTable").getAbsolutePath();
            helper = new DatabaseHelper(context, path);
        }
    }

    /**
     * Looks the URL up, updates its hash only when it differs, and inserts a new row when the URL
     * is absent.
     */
    public void setHash(String url, long hash) {
        SQLiteDatabase database = helper.getWritableDatabase();
        Cursor cursor = database.query(TABLE_NAME, new String[]{ID, HASH}, URL + " = ?",
                new String[]{url}, null, null, null, "1");
        if (cursor.moveToFirst()) {
            long oldHash = cursor.getLong(1);
            if (hash != oldHash) {
                ContentValues values = new ContentValues();
                values.put(HASH, hash);
                // The row id read from the cursor is numeric, so it is built into the where clause
                // directly.
                database.update(TABLE_NAME, values, ID + " = " + cursor.getLong(0), null);
            }
        } else {
            ContentValues values = new ContentValues();
            values.put(URL, url);
            values.put(HASH, hash);
            database.insert(TABLE_NAME, null, values);
        }
        cursor.close();
    }

    /**
     * Deletes every URL row with this hash, so two URLs sharing one favicon both lose their rows.
     */
    public void removeByHash(long hash) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.delete(TABLE_NAME, HASH + " = ?", new String[]{Long.toString(hash)});
    }

    /**
     * The URL column is unique, so the limit of 1 returns the only match or nothing.
     */
    public HashRecord getHash(String url) {
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.query(TABLE_NAME, new String[]{HASH}, URL + " = ?",
                new String[]{url}, null, null, null, "1");
        HashRecord record;
        if (cursor.moveToFirst()) {
            record = new HashRecord(true, cursor.getLong(0));
        } else {
            record = new HashRecord(false, 0);
        }
        cursor.close();
        return record;
    }

    /**
     * Deletes every row but keeps the table and its index.
     */
    public void clear() {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.delete(TABLE_NAME, null, null);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context applicationContext, String path) {
            // Version 1; raising it makes SQLiteOpenHelper call onUpgrade on existing databases.
            super(applicationContext, path, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // The table and its index are created in one transaction, so a failure leaves neither
            // behind.
            db.beginTransaction();
            try {
                db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY, " + URL
                        + " TEXT NOT NULL UNIQUE, " + HASH + " INTEGER)");
                db.execSQL("CREATE UNIQUE INDEX " + URL + "_index ON " + TABLE_NAME
                        + "(" + URL + ")");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading discards every row and recreates the schema empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

}
