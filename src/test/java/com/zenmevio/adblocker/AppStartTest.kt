/*
 * Checks a cold start from the launcher intent: one tab, one tab strip entry, eleven toolbar
 * buttons, and a stored download row gets a new status.
 */
package com.zenmevio.adblocker

import android.content.Intent
import android.support.v4.provider.DocumentFile
import android.widget.LinearLayout
import com.zenmevio.adblocker.download.core.model.DownloadInfo
import com.zenmevio.adblocker.download.service.DownloadDatabase
import com.zenmevio.adblocker.utils.view.icon.ActionMenuView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class AppStartTest : AppTest() {
    @Test
    fun launcherStartsBrowserWithOneTabAndMarksInterruptedDownloads() {
        val app = RuntimeEnvironment.getApplication() as BrowserApplication
        val database = DownloadDatabase.getInstance(app)
        // The row is inserted before the explicit onCreate below, so that startup work sees it.
        val running = DownloadInfo(-1, "http://127.0.0.1/a", "", DocumentFile.fromFile(app.filesDir), "a", 1, false, 1, 0)
        database.insert(running)

        // Called again by hand after the insert; Robolectric already ran onCreate once when the
        // application was made.
        app.onCreate()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(BrowserActivity::class.java, launch).setup().get()

        assertEquals(516, database.getById(running.id)!!.status)
        assertEquals(1, activity.tabManager.tabCount)
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.tabStrip).childCount)
        assertEquals(11, activity.findViewById<ActionMenuView>(R.id.toolbar).childCount)
    }
}
