/*
 * Sets up process-wide services at startup and exposes the running Application through a static
 * reference. onCreate registers crash reporting with Fabric and runs the initializer and setup
 * helpers. It then loads AppData before reading the detailed-log and slow-rendering flags, so
 * AppData.initialize must stay ahead of those reads. The companion holds the instance and helpers
 * for the private and external folders.
 */
package com.zenmevio.adblocker

import android.app.Application
import android.content.Context
import android.os.Environment
import android.webkit.WebView
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.core.CrashlyticsCore
import com.zenmevio.adblocker.settings.prefs.AppData
import com.zenmevio.adblocker.utils.AppInitializer
import com.zenmevio.adblocker.utils.AppSetup
import com.zenmevio.adblocker.utils.ErrorLogger
import com.zenmevio.adblocker.utils.Logger
import io.fabric.sdk.android.Fabric
import java.io.File

class BrowserApplication : Application() {

    init {
        // Assigned in the constructor, so instance is set before onCreate or any other callback
        // runs.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics.Builder()
                .core(CrashlyticsCore.Builder().disabled(false).build())
                .build(), Answers())
        AppInitializer.initialize(this)
        AppInitializer.initialize()
        AppSetup.setup(this)
        Logger.log("BrowserApplication", "onCreate()")
        isInitialized = false
        ErrorLogger.initialize(this)

        AppData.initialize(this)
        ErrorLogger.setDetailedLogging(AppData.detailed_log.get())
        if (AppData.slow_rendering.get()) {
            // This only takes effect if called before any WebView is created, which is why it runs
            // at startup.
            WebView.enableSlowWholeDocumentDraw()
        }
    }

    companion object {

        lateinit var instance: BrowserApplication
            private set
        var isInitialized = false

        /** The app's own working folder: theme imports are unpacked and installed under it. */
        @JvmStatic
        fun tempDir(): File = instance.getDir("temp", Context.MODE_PRIVATE)

        fun getAppDirectory(): File {
            // Points to a folder on shared external storage, and the path ends with a separator.
            return File(Environment.getExternalStorageDirectory().toString() + File.separator + "ZenmeVio" + File.separator)
        }
    }
}
