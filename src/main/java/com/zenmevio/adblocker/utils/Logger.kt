/*
 * Writes debug messages to logcat under the caller's tag.
 */
package com.zenmevio.adblocker.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
