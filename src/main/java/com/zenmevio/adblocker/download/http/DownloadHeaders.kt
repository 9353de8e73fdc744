/*
 * Reads a HEAD response's headers for a download: its file name, MIME type, length and range
 * support. DownloadService calls these after connect to fill the new download's record.
 */
package com.zenmevio.adblocker.download.http

import com.zenmevio.adblocker.download.task.http.Connection
import com.zenmevio.adblocker.utils.FileUtils

/**
 * Resolves the file name for a download.
 *
 * A name from the Content-Disposition header is preferred; otherwise the name
 * is built from the url, the suggested file name and the default name.
 */
fun Connection.resolveFileName(root: android.support.v4.provider.DocumentFile, url: String, suggestedFileName: String?, defaultName: String?): String{
    // Try parsing the Content-Disposition header for a suggested file name.

    getHeaderFields()["Content-Disposition"]?.forEach { contentDispose ->
        (DownloadStatusFormatter.parseFileName(contentDispose))?.let {
            // The first header value that parses to a name wins; later values are ignored.
            return FileUtils.uniqueName(root, it, ".magellandownload")
        }
    }

    // Reached when no Content-Disposition value yields a name.
    return DownloadStatusFormatter.buildFileName(root, url, null, suggestedFileName, defaultName)
}

fun Connection.getMimeType() : String {
    val contentType = getHeaderFields()["Content-Type"]
    // With no Content-Type, the generic binary type is used.
    if(contentType == null || contentType.isEmpty()){
        return "application/octet-stream"
    }

    // Only the first Content-Type value counts.
    val mime = contentType[0]
    // Parameters are dropped: "text/html; charset=utf-8" gives "text/html".
    val semiColonTheEnd = mime.indexOf(';')

    if(semiColonTheEnd > -1){
        return mime.substring(0, semiColonTheEnd)
    }

    return mime
}

fun Connection.getContentLength() : Long {
    // "1234" gives 1234. "abc" or a missing header gives -1, which formatProgress treats as an
    // unknown size.
    return try {
        // An absent or non-numeric length yields -1.
        this.getHeaderField("Content-Length")?.toLong() ?: -1
    }catch (e: NumberFormatException){
        -1
    }
}


fun Connection.acceptsRanges() : Boolean {
    // Exact, case-sensitive match; any other value or a missing header counts as no range support.
    return getHeaderField("Accept-Ranges") == "bytes"
}
