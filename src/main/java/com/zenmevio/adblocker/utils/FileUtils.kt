package com.zenmevio.adblocker.utils

import java.io.File

object FileUtils {
    /** Deletes a file or a whole folder. */
    @JvmStatic
    fun delete(file: File): Boolean = file.deleteRecursively()

    /** Drops characters that are not allowed in file names, and surrounding spaces and dots. */
    @JvmStatic
    fun sanitizeFileName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "").trim().trim('.')
}
