/*
 * Compresses a bitmap into an in-memory byte array. The result is null for a null bitmap or when
 * compress reports failure.
 */
package com.zenmevio.adblocker.utils

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object BitmapUtils {
    @JvmStatic
    fun compress(bitmap: Bitmap?, format: Bitmap.CompressFormat, quality: Int): ByteArray? {
        if (bitmap == null) return null
        val out = ByteArrayOutputStream()
        return if (bitmap.compress(format, quality, out)) out.toByteArray() else null
    }
}
