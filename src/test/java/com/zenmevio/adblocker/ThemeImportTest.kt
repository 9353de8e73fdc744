/*
 * Builds theme zips in the cache dir and runs each through ThemeImportActivity, checking the
 * toast, the next started activity and the files under the theme folder. One test covers a fresh
 * install through a named pipe, a repeat, an escaping entry and an unknown manifest format. The
 * other checks that the current theme's normal_text colour reaches a restored tab and follows a
 * new version.
 */
package com.zenmevio.adblocker

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.zenmevio.adblocker.settings.activity.MainSettingsActivity
import com.zenmevio.adblocker.settings.prefs.AppData
import com.zenmevio.adblocker.theme.ThemeImportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

/** Theme zips, and the chosen theme's colours on the tab strip. */
class ThemeImportTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each installed theme gets a subfolder here named by its manifest name, such as Ocean.
     */
    private val themes get() = File(BrowserApplication.tempDir(), "theme")

    /**
     * Entry names are stored as given, so a name like ../x yields an entry that points outside the
     * folder it is unpacked into.
     */
    private fun zip(vararg entries: Pair<String, String>): Uri {
        val file = File.createTempFile("theme", ".zip", app.cacheDir)
        ZipOutputStream(file.outputStream()).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        return Uri.fromFile(file)
    }

    /**
     * Theme Ocean with normal_text set to text, so manifest(2, "#445566") is a newer version of
     * the same package with another colour.
     */
    private fun manifest(version: Int = 1, text: String = "#112233") = "manifest.json" to """{"manifest_version": 1, "name": "Ocean",
        "package": "org.example.ocean", "version": $version, "colors": {"normal_text": "$text", "accent": "#ff0000"}}"""

    /** Imports the zip and waits for the import to end; gives the toast and the activity it started. */
    private fun import(uri: Uri, whileInstalling: (ActivityController<ThemeImportActivity>) -> Unit = {}): Pair<String, Intent?> {
        val controller = Robolectric.buildActivity(ThemeImportActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup()
        whileInstalling(controller)
        // Polls for up to 10 s, running queued main-looper tasks every 10 ms until the activity
        // finishes. On timeout the latest toast is still returned and the asserts fail.
        val deadline = System.currentTimeMillis() + 10000
        while (!controller.get().isFinishing && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
        return ShadowToast.getTextOfLatestToast() to shadowOf(controller.get()).nextStartedActivity
    }

    @Test
    fun aThemeZipInstallsOnceAndAnEscapingEntryIsRefused() {
        // The zip comes through a pipe that the install waits on, so the screen is left (its state
        // saved) while the theme installs.
        val pipe = File(app.cacheDir, "pipe.zip").apply { ProcessBuilder("mkfifo", path).start().waitFor() }
        val (toast, started) = import(Uri.fromFile(pipe)) { controller ->
            controller.pause().saveInstanceState(Bundle()).stop()
            // Opening the pipe for writing blocks until the importer opens it for reading, so the
            // write runs on its own thread.
            thread { pipe.writeBytes(File(zip(manifest(), "images/tab.png" to "png").path!!).readBytes()) }
        }
        assertEquals("Theme Ocean installed", toast)
        assertEquals(MainSettingsActivity::class.java.name, started!!.component!!.className)
        assertEquals("png", File(themes, "Ocean/images/tab.png").readText())

        // Importing the same version again gives the already-installed message.
        assertEquals(app.getString(R.string.theme_installed_version), import(zip(manifest())).first)
        // The ../x entry is refused with the generic error, and nothing is written beside the
        // theme folders.
        assertEquals(app.getString(R.string.theme_unknown_error), import(zip(manifest(), "../x" to "escape")).first)
        assertFalse(File(themes, "x").exists())
        // Neither the repeat nor the refused zip left another folder.
        assertEquals(listOf("Ocean"), themes.list()!!.toList())
        assertEquals(app.getString(R.string.theme_unknown_version),
            import(zip("manifest.json" to """{"manifest_version": 9, "name": "N", "package": "p", "version": 1}""")).first)
    }

    @Test
    fun theChosenThemeColoursTheTabStripAndANewVersionRecoloursIt() {
        import(zip(manifest()))
        // The first browser opens a tab and is destroyed, so the second one starts with it as a
        // restored tab.
        AppData.theme.set("Ocean")
        val first = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        first.get().newTab(null)
        first.pause().stop().destroy()

        val browser = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        val restoredTab = browser.get().findViewById<LinearLayout>(R.id.tabStrip).getChildAt(0).findViewById<TextView>(R.id.textView)
        assertEquals(Color.parseColor("#112233"), restoredTab.currentTextColor)
        import(zip(manifest(2, "#445566")))
        // Pausing and resuming is enough for the same tab view to pick up version 2's colour.
        browser.pause().resume()
        assertEquals(Color.parseColor("#445566"), restoredTab.currentTextColor)
    }
}
