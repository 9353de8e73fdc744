package com.zenmevio.adblocker.webrtc

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.zenmevio.adblocker.webrtc.permissions.PermissionState
import com.zenmevio.adblocker.webrtc.permissions.WebPermissions
import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/** A database used for persisting permissions. */
class PermissionDatabase private constructor(context: Context) :
    ManagedSQLiteOpenHelper(context, "WebPermissions.db", null, 1) {

    /**
     * Saves the given [permissions] to the database under the given [host].
     *
     * @param host the host to save permissions for.
     * @param permissions the permissions to save for the given host.
     */
    fun savePermissions(host: String, permissions: WebPermissions?) {
        // A null argument is ignored, so callers can pass a cache lookup directly.
        if (permissions == null) {
            return
        }
        // A non-negative id means the row was stored before. After the insert below, the returned
        // value becomes the id, so saving the same object again takes the update branch.
        if (permissions.id >= 0) {
            // Permissions have their ID set, do an update.
            writableDatabase.update(TABLE_NAME,
                COL_CAMERA to permissions.camera.getValue(),
                COL_MIC to permissions.microphone.getValue(),
                COL_MIDI to permissions.midi.getValue(),
                COL_DRM to permissions.mediaId.getValue(),
            ).whereSimple("$COL_ID = ?", permissions.id.toString()).exec()
        } else {
            // Permissions don't have their ID set, do an insert.
            permissions.id =
                writableDatabase.insert(TABLE_NAME,
                    COL_HOST to host,
                    COL_CAMERA to permissions.camera.getValue(),
                    COL_MIC to permissions.microphone.getValue(),
                    COL_MIDI to permissions.midi.getValue(),
                    COL_DRM to permissions.mediaId.getValue(),
                )
        }
    }

    /** @return the current permissions objects persisted in the database, ordered by host. */
    fun getAllPermissions(): List<Pair<String, WebPermissions>> {
        val cursor = readableDatabase
            .select(TABLE_NAME)
            .orderBy(COL_HOST)
            .exec()
        // The cursor is closed in finally, after mapping, whether the mapper returns or throws.
        try {
            return cursor.parseList(HostPermissionMapper())
        } finally {
            // Failures while closing the cursor are ignored.
            try {
                cursor.close()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * @param host the host to fetch the stored permissions for.
     * @return the permissions object for the given [host] or null if no such object exists.
     */
    fun getPermissions(host: String): WebPermissions? {
        val cursor = readableDatabase
            .select(TABLE_NAME).whereSimple("$COL_HOST = ?", host)
            .exec()
        try {
            return cursor.parseOpt(PermissionMapper())
        } finally {
            // Failures while closing the cursor are ignored.
            try {
                cursor.close()
            } catch (ignored: Exception) {
            }
        }
    }

    /** Maps a row of the table to a host-permissions pair. */
    private class HostPermissionMapper : MapRowParser<Pair<String, WebPermissions>> {
        override fun parseRow(columns: Map<String, Any?>): Pair<String, WebPermissions> {
            // Each cast throws if the column is null or holds another type, so every row must have
            // all columns filled.
            val host: String = columns[COL_HOST] as String
            val id: Long = columns[COL_ID] as Long
            // These columns hold what savePermissions wrote from each state's value, so fromValue
            // must accept every value that can be written.
            val cameraState = PermissionState.fromValue((columns[COL_CAMERA] as Long).toInt())
            val microphoneState = PermissionState.fromValue((columns[COL_MIC] as Long).toInt())
            val midiState = PermissionState.fromValue((columns[COL_MIDI] as Long).toInt())
            val drmState = PermissionState.fromValue((columns[COL_DRM] as Long).toInt())
            val permissions =
                WebPermissions(
                    id,
                    cameraState,
                    microphoneState,
                    midiState,
                    drmState,
                )
            return host to permissions
        }
    }

    /** Maps a row of the table to a permissions object. */
    private class PermissionMapper : MapRowParser<WebPermissions> {
        override fun parseRow(columns: Map<String, Any?>): WebPermissions {
            val id: Long = columns[COL_ID] as Long
            val cameraState = PermissionState.fromValue((columns[COL_CAMERA] as Long).toInt())
            val microphoneState = PermissionState.fromValue((columns[COL_MIC] as Long).toInt())
            val midiState = PermissionState.fromValue((columns[COL_MIDI] as Long).toInt())
            val drmState = PermissionState.fromValue((columns[COL_DRM] as Long).toInt())
            return WebPermissions(
                id,
                cameraState,
                microphoneState,
                midiState,
                drmState,
            )
        }
    }

    /**
     * These column names must match those used by savePermissions and both mappers.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.createTable(
            TABLE_NAME, true,
            COL_ID to INTEGER
                + PRIMARY_KEY
                + AUTOINCREMENT,
            COL_HOST to TEXT
                + NOT_NULL,
            COL_CAMERA to INTEGER,
            COL_MIC to INTEGER,
            COL_MIDI to INTEGER,
            COL_DRM to INTEGER
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.dropTable(TABLE_NAME, true)
        onCreate(db)
    }

    companion object {
        private const val TABLE_NAME = "permissions"
        private const val COL_ID = "_id"
        private const val COL_HOST = "host"
        private const val COL_CAMERA = "camera"
        private const val COL_MIC = "mic"
        private const val COL_MIDI = "midi"
        /**
         * Column names are fixed in stored files. The DRM state lives in "media_id", and renaming
         * it breaks reading existing databases.
         */
        private const val COL_DRM = "media_id"

        private var instance: PermissionDatabase? = null

        /**
         * Synchronized so concurrent first calls create a single instance. Later calls ignore
         * their context argument.
         */
        @Synchronized
        fun getInstance(context: Context): PermissionDatabase {
            if (instance == null) {
                instance = PermissionDatabase(context)
            }
            return instance!!
        }
    }
}
