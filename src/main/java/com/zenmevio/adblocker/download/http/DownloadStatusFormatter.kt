/*
 * Helpers for download file names, folders and progress text. A name comes from
 * Content-Disposition through three patterns tried in turn, or else from a fixed fallback chain,
 * and is then made unique in the target folder. Status flags and progress percentages are computed
 * from a DownloadInfo's fields.
 */
package com.zenmevio.adblocker.download.http

import android.content.Context
import android.net.Uri
import android.support.v4.provider.DocumentFile
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import com.zenmevio.adblocker.download.core.model.DownloadInfo
import com.zenmevio.adblocker.utils.FileUtils
import java.io.File
import java.net.URLDecoder

object DownloadStatusFormatter {
    /**
     * The extended form filename*=charset'lang'value, capturing the encoded value:
     * UTF-8''a%20b.txt gives a%20b.txt.
     */
    private val EXTENDED_NAME = Regex("filename\\*\\s*=\\s*[^']*'[^']*'([^;]+)", RegexOption.IGNORE_CASE)
    /**
     * A double-quoted name, which may hold spaces and semicolons.
     */
    private val QUOTED_NAME = Regex("filename\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
    /**
     * An unquoted name, ending at the first semicolon or white space.
     */
    private val PLAIN_NAME = Regex("filename\\s*=\\s*([^;\\s]+)", RegexOption.IGNORE_CASE)

    /** The file name of a Content-Disposition value (filename* first), without any folder. */
    @JvmStatic
    fun parseFileName(contentDisposition: String): String? {
        // The extended form is tried first and decoded, so a value holding both forms gives the
        // decoded one. An empty quoted name still counts as a match, so the plain pattern is then
        // not tried.
        val name = EXTENDED_NAME.find(contentDisposition)?.groupValues?.get(1)?.let { URLDecoder.decode(it.trim(), "UTF-8") }
            ?: QUOTED_NAME.find(contentDisposition)?.groupValues?.get(1)
            ?: PLAIN_NAME.find(contentDisposition)?.groupValues?.get(1)
            ?: return null
        // Folders are cut at both slash kinds: "docs/a.txt" and "docs\a.txt" both give "a.txt". A
        // name that comes out empty gives null.
        return FileUtils.sanitizeFileName(name.substringAfterLast('/').substringAfterLast('\\')).ifEmpty { null }
    }

    /**
     * A name from the Content-Disposition value, else the suggested name, else the URL's last path
     * segment, else the default name; made unique in the folder.
     */
    @JvmStatic
    fun buildFileName(root: DocumentFile, url: String, contentDisposition: String?, suggestedFileName: String?,
                      defaultName: String?): String {
        val name = contentDisposition?.let { parseFileName(it) }
            ?: suggestedFileName?.let { FileUtils.sanitizeFileName(it) }?.ifEmpty { null }
            ?: Uri.parse(url).lastPathSegment?.let { FileUtils.sanitizeFileName(it) }?.ifEmpty { null }
            ?: defaultName?.ifEmpty { null }
            ?: "download"
        return FileUtils.uniqueName(root, name, ".magellandownload")
    }

    /** A file: URI names a folder on disk; any other is a document tree. */
    @JvmStatic
    fun toDocumentFile(uri: Uri, context: Context): DocumentFile =
        if (uri.scheme == "file") DocumentFile.fromFile(File(uri.path!!)) else DocumentFile.fromTreeUri(context, uri)!!

    /**
     * Looks up the file by name in the download folder; the result is null when no such file
     * exists.
     */
    @JvmStatic
    fun getDocumentFile(info: DownloadInfo): DocumentFile? = info.root.findFile(info.name)

    /** "1.00 MB / 4.00 MB (25%)", or only the bytes so far when the size is unknown. */
    @JvmStatic
    fun formatProgress(info: DownloadInfo, context: Context): String {
        // Bytes so far, formatted for display.
        val done = Formatter.formatFileSize(context, info.downloadedBytes)
        // A size of zero or less, such as -1 for an unknown length, shows only the bytes so far.
        if (info.totalBytes <= 0) return done
        // The percent is truncated integer division: 3 MB of 4 MB gives 75, and 999 of 1000 bytes
        // gives 99.
        return "$done / ${Formatter.formatFileSize(context, info.totalBytes)} (${info.downloadedBytes * 100 / info.totalBytes}%)"
    }

    /** Flag 4 of the status marks a download that can be resumed (paused 4, interrupted 516). */
    @JvmStatic
    fun hasFlag(info: DownloadInfo, flag: Int): Boolean = info.status and flag == flag

    /** A file name for a download with none: the default name and the MIME type's extension. */
    @JvmStatic
    fun nameForMimeType(defaultName: String, mimeType: String): String =
        MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.let { "$defaultName.$it" } ?: defaultName
}
