/*
 * Stores download records in one SQLite table through Anko's ManagedSQLiteOpenHelper, with a
 * single process-wide instance built from the application context. Write methods take a
 * DownloadInfo and save its fields as columns, storing the root folder as the string form of its
 * URI. Read methods pass each row to a private row parser that rebuilds a DownloadInfo and turns
 * the stored root back into a document file. Every public method wraps its work in use, which
 * opens the database for that call. The schema is created on first open and is dropped and rebuilt
 * when the version number changes.
 */
package com.zenmevio.adblocker.download.service

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.zenmevio.adblocker.download.core.model.DownloadInfo
import com.zenmevio.adblocker.download.http.DownloadStatusFormatter
import com.zenmevio.adblocker.download.data.DownloadItem
import com.zenmevio.adblocker.settings.prefs.AppData
import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update

/**
 * Schema version 1 of download.db; raising it runs onUpgrade, which deletes every stored row.
 */
class DownloadDatabase private constructor(context: Context) : ManagedSQLiteOpenHelper(context, "download.db", null, 1) {
    private val mapper = CursorMapper(context)

    fun insert(downloadInfo: DownloadInfo) {
        use {
            // Writes the new row id back into the object so later update, getById or delete calls
            // can address the same row; a failed insert leaves -1 there.
            downloadInfo.id = insert("downloads",
                "url" to downloadInfo.url,
                "mimeType" to downloadInfo.mimeType,
                "root" to downloadInfo.root.uri.toString(),
                "name" to downloadInfo.name,
                "size" to downloadInfo.size,
                "resumable" to downloadInfo.resumable,
                "start_time" to downloadInfo.startTime,
                "state" to downloadInfo.state
            )
        }
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has downloadInfo.id.
     */
    fun update(downloadInfo: DownloadInfo): Int {
        return use {
            update("downloads",
                "url" to downloadInfo.url,
                "mimeType" to downloadInfo.mimeType,
                "root" to downloadInfo.root.uri.toString(),
                "name" to downloadInfo.name,
                "size" to downloadInfo.size,
                "resumable" to downloadInfo.resumable,
                "start_time" to downloadInfo.startTime,
                "state" to downloadInfo.state
            )
                .whereArgs("_id = " + downloadInfo.id)
                .exec()
        }
    }

    /**
     * Same as update, but saves an empty root; when the row is read back, CursorMapper replaces an
     * empty root with the current AppData.DOWNLOAD_ROOT value, so the row follows that setting
     * rather than a fixed folder.
     */
    fun updateWithEmptyRoot(downloadInfo: DownloadInfo): Int {
        return use {
            update("downloads",
                "url" to downloadInfo.url,
                "mimeType" to downloadInfo.mimeType,
                "root" to "",
                "name" to downloadInfo.name,
                "size" to downloadInfo.size,
                "resumable" to downloadInfo.resumable,
                "start_time" to downloadInfo.startTime,
                "state" to downloadInfo.state
            )
                .whereArgs("_id = " + downloadInfo.id)
                .exec()
        }
    }

    fun getById(id: Long): DownloadInfo? {
        return use {
            select("downloads")
                .whereArgs("_id = $id")
                .exec { parseOpt(mapper) }
        }
    }

    /**
     * Newest first by start_time; start is the row offset and limit the page size, so start 20
     * with limit 20 returns the second page of twenty rows.
     */
    fun getPage(start: Int, limit: Int): List<DownloadInfo> {
        return use {
            select("downloads")
                .orderBy("start_time", SqlOrderDirection.DESC)
                .limit(start, limit)
                .exec { parseList(mapper) }
        }
    }

    fun delete(id: Long): Boolean {
        return use {
            // A negative id throws IllegalArgumentException before any delete runs; the result is
            // true only when a row was removed.
            require(id >= 0) { "id must be greater than or equal to 0" }
            delete("downloads", "_id = $id") > 0
        }
    }

    // Sets state 516 on every row whose state is 0 and returns the number of changed rows
    fun updateNewDownloadsState(): Int {
        return use {
            update("downloads", "state" to 516)
                .whereArgs("state = 0")
                .exec()
        }
    }

    fun insertAll(downloads: List<DownloadItem>) {
        use {
            // The whole list goes into one transaction, so the rows are committed together and an
            // exception partway through rolls all of them back.
            transaction {
                for (download in downloads) {
                    // Every imported row gets an empty mimeType, size -1 and resumable false,
                    // whatever the item holds.
                    insert("downloads",
                        "url" to download.url,
                        "mimeType" to "",
                        "root" to download.root,
                        "name" to download.name,
                        "size" to -1,
                        "resumable" to false,
                        "start_time" to download.startTime,
                        "state" to download.state
                    )
                }
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The true flag skips creation when the table already exists; only url and root are NOT
        // NULL, and the resumable flag is stored as an INTEGER 0 or 1.
        db.createTable("downloads", true,
            "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "url" to TEXT + NOT_NULL,
            "mimeType" to TEXT,
            "root" to TEXT + NOT_NULL,
            "name" to TEXT,
            "size" to INTEGER,
            "resumable" to INTEGER,
            "start_time" to INTEGER,
            "state" to INTEGER
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change discards all rows, then recreates the schema.
        db.dropTable("downloads", true)
        onCreate(db)
    }

    /**
     * Turns one row, given as a map from column name to value, into a DownloadInfo; the context is
     * needed to resolve the root URI into a document file.
     */
    private class CursorMapper(private val context: Context) : MapRowParser<DownloadInfo> {
        override fun parseRow(columns: Map<String, Any?>): DownloadInfo {
            // SQLite integers arrive as Long, so the id, size, time, flag and state are cast to
            // Long and converted afterwards.
            val id = columns["_id"] as Long
            val url = columns["url"] as String
            val mimetype = columns["mimeType"] as String
            // root may be null or empty, as written by updateWithEmptyRoot; both cases fall back
            // to the AppData.DOWNLOAD_ROOT setting before parsing.
            val rootUri = columns["root"] as String?
            val root = DownloadStatusFormatter.toDocumentFile(Uri.parse(if (rootUri.isNullOrEmpty()) AppData.DOWNLOAD_ROOT.get() else rootUri), context)
            val name = columns["name"] as String
            val size = columns["size"] as Long
            val resumable = columns["resumable"] as Long
            val startTime = columns["start_time"] as Long
            val state = columns["state"] as Long
            // resumable is true for any nonzero value, and state is narrowed from Long to Int.
            return DownloadInfo(id, url, mimetype, root, name, size, resumable != 0L, startTime, state.toInt())
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: DownloadDatabase? = null

        /**
         * Synchronized so that concurrent first calls create only one helper.
         */
        @Synchronized
        fun getInstance(context: Context): DownloadDatabase {
            if (instance == null) {
                // Only the application context is kept, so the shared instance is not tied to the
                // caller's activity or service.
                instance = DownloadDatabase(context.applicationContext)
            }
            return instance!!
        }
    }
}
