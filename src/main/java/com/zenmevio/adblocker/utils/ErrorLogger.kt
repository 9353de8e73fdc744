/*
 * Sends every error to logcat and Crashlytics. When detailed logging is on, it also appends a
 * timestamped stack trace to a file.
 */
package com.zenmevio.adblocker.utils

import android.content.Context
import android.util.Log
import com.crashlytics.android.Crashlytics
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/** Logs errors; with detailed logging on they are also appended to files/error.log. */
object ErrorLogger {
    /**
     * Null until initialize runs, so errors logged before that never reach the file.
     */
    private var logFile: File? = null
    private var detailed = false

    @JvmStatic
    fun initialize(context: Context) {
        logFile = File(context.filesDir, "error.log")
    }

    @JvmStatic
    fun setDetailedLogging(enabled: Boolean) {
        detailed = enabled
    }

    @JvmStatic
    fun log(e: Throwable) {
        Log.e("ErrorLogger", e.toString(), e)
        Crashlytics.logException(e)
        val file = logFile
        if (detailed && file != null) {
            val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }
            // Each entry is the time in milliseconds since the epoch, followed by the full stack
            // trace.
            file.appendText("${System.currentTimeMillis()} $trace\n")
        }
    }
}
