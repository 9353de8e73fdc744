/*
 * Builds a VIEW intent for a downloaded file, turning file URIs into content URIs and choosing the
 * MIME type from the caller, then the extension, then a wildcard.
 */
package com.zenmevio.adblocker.utils.intent

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import android.webkit.MimeTypeMap
import java.io.File

object FileIntentFactory {
    /** A VIEW intent for a downloaded file; a file is shared through this app's FileProvider. */
    @JvmStatic
    fun createIntent(context: Context, uri: Uri, fileName: String, mimeType: String?): Intent {
        val contentUri = if (uri.scheme == "file") {
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(uri.path!!))
        } else uri
        val type = mimeType?.ifEmpty { null }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
            ?: "*/*"
        return Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
