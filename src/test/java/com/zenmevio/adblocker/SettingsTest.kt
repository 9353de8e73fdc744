/*
 * Drives MainSettingsActivity's preference fragment by calling the preference listeners directly,
 * without touching views. This covers a stored setting, the download folder picked with
 * FallbackFolderSelectActivity, and the speed-dial backup and restore. Backup and restore report
 * their outcome only through toasts. runAndWait therefore clears the last toast and polls the
 * looper until one appears or 10 seconds pass.
 */
package com.zenmevio.adblocker

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Environment
import android.preference.Preference
import android.preference.PreferenceFragment
import com.zenmevio.adblocker.download.ui.FallbackFolderSelectActivity
import com.zenmevio.adblocker.settings.activity.MainSettingsActivity
import com.zenmevio.adblocker.settings.prefs.AppData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings screen, its download folder picker and the speed-dial backups. */
class SettingsTest : AppTest() {
    private val settings by lazy { Robolectric.buildActivity(MainSettingsActivity::class.java).setup().get() }

    /**
     * Idling first lets the preference fragment be attached before it is looked up in the
     * container.
     */
    private fun preference(key: String): Preference {
        idle()
        return (settings.fragmentManager.findFragmentById(R.id.container) as PreferenceFragment).findPreference(key)
    }

    private fun click(key: String) = preference(key).let { it.onPreferenceClickListener.onPreferenceClick(it) }

    @Test
    fun aChangedSettingIsUsedAndKept() {
        val mode = preference(AppData.downloadMode.key)
        // The listener gets the value as the string "4", and AppData reads it back as the integer
        // 4.
        mode.onPreferenceChangeListener.onPreferenceChange(mode, "4")
        assertEquals(4, AppData.downloadMode.get())
        // set(2) is lost when AppData is initialized again, while the 4 written through the
        // listener comes back.
        AppData.downloadMode.set(2)
        AppData.initialize(settings)
        assertEquals(4, AppData.downloadMode.get())
    }

    @Test
    fun theFolderPickedTwoLevelsDownAndBackOneBecomesTheDownloadFolder() {
        val root = Environment.getExternalStorageDirectory()
        File(root, "a/b").mkdirs()
        // Clicking the download-root preference starts the folder picker for a result.
        click(AppData.DOWNLOAD_ROOT.key)
        val request = shadowOf(settings).nextStartedActivityForResult
        assertEquals(FallbackFolderSelectActivity::class.java.name, request.intent.component!!.className)

        val picker = Robolectric.buildActivity(FallbackFolderSelectActivity::class.java, request.intent).setup().get()
        // Each pick finds the entry by its label in the latest dialog and taps it, which opens the
        // next folder's dialog.
        fun pick(item: String) {
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val position = (0 until dialog.listView.adapter.count).first { dialog.listView.adapter.getItem(it) == item }
            dialog.listView.performItemClick(null, position, position.toLong())
            idle()
        }
        pick("a")
        pick("b")
        // Picking "../" in a/b goes back up to a.
        pick("../")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val folder = shadowOf(picker).resultIntent
        // The picker returns the chosen folder as a file Uri.
        assertEquals(Uri.parse("file://${root.path}/a"), folder.data)

        // Handing the result back to settings stores the URI string as the download root.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, folder)
        assertEquals("file://${root.path}/a", AppData.DOWNLOAD_ROOT.get())
    }

    private fun runAndWait(key: String): String? {
        ShadowToast.reset()
        click(key)
        val deadline = System.currentTimeMillis() + 10000
        // The loop ends at the first toast, or with null when the deadline passes.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun speedDialBackupComesBackOnRestoreAndABrokenOrMissingBackupFails() {
        // The parent folder is created so that the database file can be written before any backup.
        val database = settings.getDatabasePath("speeddial1.db").apply { parentFile!!.mkdirs() }
        database.writeText("saved dials")
        assertEquals("Speed dial backed up", runAndWait("speeddial_backup"))
        database.writeText("changed")
        // Restore puts back the content from the time of the backup.
        assertEquals("Speed dial restored", runAndWait("speeddial_restore"))
        assertEquals("saved dials", database.readText())

        // A backup that is not an archive fails to restore and leaves the database as it was. A
        // missing backup fails the same way.
        MainSettingsActivity.backupFile().writeText("not an archive")
        assertEquals("Speed dial could not be restored", runAndWait("speeddial_restore"))
        assertEquals("saved dials", database.readText())
        MainSettingsActivity.backupFile().delete()
        assertEquals("Speed dial could not be restored", runAndWait("speeddial_restore"))
    }
}
