/*
 * Asks DownloadService to resume a stored download by its database id.
 */
package com.zenmevio.adblocker.download

import android.content.Context
import android.content.Intent
import com.zenmevio.adblocker.download.service.DownloadService

object DownloadFiles {
    /** Starts a paused or interrupted download again, from the start of its file. */
    @JvmStatic
    fun resume(context: Context, id: Long) {
        // The service acts on EXTRA_RESUME only when the id is zero or more.
        context.startService(Intent(context, DownloadService::class.java).putExtra(DownloadService.EXTRA_RESUME, id))
    }
}
