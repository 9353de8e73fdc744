/*
 * File helpers for downloads: recursive delete, cleaning names so that " ..a/b?. " becomes "ab",
 * and finding a free name in a DocumentFile folder.
 */
package com.zenmevio.adblocker.utils

import android.support.v4.provider.DocumentFile
import java.io.File

object FileUtils {
    /** Deletes a file or a whole folder. */
    @JvmStatic
    fun delete(file: File): Boolean = file.deleteRecursively()

    /** Drops characters that are not allowed in file names, and surrounding spaces and dots. */
    @JvmStatic
    fun sanitizeFileName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "").trim().trim('.')

    /**
     * The name, or "name (n).ext" with the smallest n, such that neither it nor it with the
     * unfinished-download extension is in the folder.
     */
    @JvmStatic
    fun uniqueName(root: DocumentFile, name: String, extension: String): String {
        val taken = root.listFiles().mapNotNull { it.name }.toHashSet()
        // A dot at position 0 does not start an extension, so .nomedia gets its number at the end.
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        var candidate = name
        var n = 1
        while (candidate in taken || candidate + extension in taken) {
            // If report.pdf is taken this gives report (1).pdf, then report (2).pdf, and so on.
            candidate = "${name.substring(0, dot)} (${n++})${name.substring(dot)}"
        }
        return candidate
    }
}
