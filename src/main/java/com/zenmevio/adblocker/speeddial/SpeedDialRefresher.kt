/*
 * Deletes SQLite's journal, write-ahead log and shared-memory files that sit beside speeddial1.db
 * in the context's database folder. A side file that does not exist makes delete return false, and
 * that result is ignored.
 */
package com.zenmevio.adblocker.speeddial

import android.content.Context
import java.io.File

object SpeedDialRefresher {
    /**
     * After the speed-dial database file was replaced, drops the old file's journals so that
     * SQLite reads the new file as it is.
     */
    @JvmStatic
    fun refresh(context: Context) {
        val database = context.getDatabasePath("speeddial1.db")
        for (suffix in arrayOf("-journal", "-wal", "-shm")) File(database.path + suffix).delete()
    }
}
