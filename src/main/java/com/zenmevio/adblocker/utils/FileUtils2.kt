package com.zenmevio.adblocker.utils

import android.support.v4.provider.DocumentFile

object FileUtils2 {
    /**
     * The name, or "name (n).ext" with the smallest n, such that neither it nor it with the
     * unfinished-download extension is in the folder.
     */
    @JvmStatic
    fun uniqueName(root: DocumentFile, name: String, extension: String): String {
        val taken = root.listFiles().mapNotNull { it.name }.toHashSet()
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        var candidate = name
        var n = 1
        while (candidate in taken || candidate + extension in taken) {
            candidate = "${name.substring(0, dot)} (${n++})${name.substring(dot)}"
        }
        return candidate
    }
}
