/*
 * Writes visits to a SQLite table and reads them back, either as distinct recent URLs or as full
 * visit records. One shared instance per process, built on the application context, serves all
 * callers.
 */
package com.zenmevio.adblocker.history

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The visited pages, in "history.db", one row per visit. */
class HistoryProvider private constructor(context: Context) :
    SQLiteOpenHelper(context, "history.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, title TEXT, time INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any schema version change discards all stored history and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS history")
        onCreate(db)
    }

    fun addVisit(url: String, title: String?) {
        writableDatabase.insert("history", null, ContentValues().apply {
            put("url", url)
            put("title", title)
            // This is wall-clock time; ordering uses _id instead, so clock changes never reorder
            // the lists.
            put("time", System.currentTimeMillis())
        })
    }

    /** The URLs of the last count distinct pages visited, newest first. */
    fun recent(count: Int): Array<String> =
        readableDatabase.rawQuery("SELECT url FROM history GROUP BY url ORDER BY MAX(_id) DESC LIMIT ?",
            arrayOf(count.toString())).use { cursor ->
            Array(cursor.count) { cursor.moveToNext(); cursor.getString(0) }
        }

    /** Every visit, newest first. */
    fun visits(): List<HistoryItem> =
        readableDatabase.query("history", null, null, null, null, null, "_id DESC").use { cursor ->
            List(cursor.count) {
                cursor.moveToNext()
                // Column indexes follow the CREATE TABLE order (_id, url, title, time), since the
                // query selects all columns.
                HistoryItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3))
            }
        }

    companion object {
        private var instance: HistoryProvider? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): HistoryProvider =
            instance ?: HistoryProvider(context.applicationContext).also { instance = it }
    }
}
