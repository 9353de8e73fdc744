/*
 * Helpers for deciding what to do with a download: whether the server marked it as an attachment,
 * and whether another app opens its URL.
 */
package com.zenmevio.adblocker.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object DownloadUtils {
    /**
     * A null header gives false; leading spaces and letter case are ignored.
     */
    @JvmStatic
    fun isAttachment(contentDisposition: String?): Boolean =
        contentDisposition?.trim()?.startsWith("attachment", ignoreCase = true) == true

    /** Tries to open the URL with an outside app; false when none takes it. */
    @JvmStatic
    fun canOpen(context: Context, url: String, mimeType: String?): Boolean {
        val intent = Intent(Intent.ACTION_VIEW)
        // An empty MIME type is treated like none.
        if (mimeType.isNullOrEmpty()) intent.data = Uri.parse(url) else intent.setDataAndType(Uri.parse(url), mimeType)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Handlers in this app's own package do not count, so the URL is never sent back to this
        // app.
        if (context.packageManager.queryIntentActivities(intent, 0).none { it.activityInfo.packageName != context.packageName }) {
            return false
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
