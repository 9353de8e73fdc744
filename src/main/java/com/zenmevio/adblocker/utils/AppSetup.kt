/*
 * Creates the theme folder inside the app's temp directory at start-up; mkdirs does nothing when
 * the folder already exists.
 */
package com.zenmevio.adblocker.utils

import android.content.Context
import com.zenmevio.adblocker.BrowserApplication
import java.io.File

object AppSetup {
    /** Makes the folder that theme imports are unpacked and installed in. */
    @JvmStatic
    fun setup(context: Context) {
        File(BrowserApplication.tempDir(), "theme").mkdirs()
    }
}
