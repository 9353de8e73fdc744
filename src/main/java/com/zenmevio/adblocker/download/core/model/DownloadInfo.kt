/*
 * Holds one download's record and its live progress. fileManager, fileName, totalBytes and status
 * are plain aliases of root, name, size and state, so writing through either name changes the same
 * field.
 */
package com.zenmevio.adblocker.download.core.model

import android.support.v4.provider.DocumentFile

/**
 * One download, as download.db keeps it. Status (state): 0 running, 1 done, 2 cancelled, 4 paused,
 * 512 failed, 516 interrupted (failed, resumable). The worker's names (fileManager, fileName,
 * totalBytes, status) read and write the same values as the database's.
 */
class DownloadInfo(
    var id: Long,
    val url: String,
    val mimeType: String,
    var root: DocumentFile,
    var name: String,
    var size: Long,
    var resumable: Boolean,
    val startTime: Long,
    var state: Int,
    val request: DownloadRequest = DownloadRequest(null, null)
) {
    var fileManager: DocumentFile
        get() = root
        set(value) { root = value }
    var fileName: String
        get() = name
        set(value) { name = value }
    var totalBytes: Long
        get() = size
        set(value) { size = value }
    var status: Int
        get() = state
        set(value) { state = value }

    /**
     * Volatile because the worker thread updates these while other threads read them for messages
     * and progress text.
     */
    @Volatile var downloadedBytes = 0L
    @Volatile var speed = 0L

    /** A running download can be paused, and resumed later from the start. */
    fun isPausable(): Boolean = status == 0
}
