/*
 * Runs the downloads screen against a real DownloadService and a local server: two rows are
 * stored, the service's binder is handed to Robolectric, and rows are clicked or use their context
 * menus to open, delete and resume.
 */
package com.zenmevio.adblocker

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.support.v4.provider.DocumentFile
import android.support.v7.widget.RecyclerView
import android.widget.ProgressBar
import android.widget.TextView
import com.android.internal.view.menu.ContextMenuBuilder
import com.zenmevio.adblocker.download.core.model.DownloadInfo
import com.zenmevio.adblocker.download.service.DownloadDatabase
import com.zenmevio.adblocker.download.service.DownloadService
import com.zenmevio.adblocker.download.ui.DownloadListActivity
import com.zenmevio.adblocker.download.ui.adapter.DownloadListFragment
import com.zenmevio.adblocker.settings.prefs.AppData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The downloads screen. */
class DownloadListTest : AppTest() {
    @Test
    fun rowsShowTheirStatusAndDeleteAndResumeAct() = DownloadServer().use { server ->
        val app = RuntimeEnvironment.getApplication()
        val folder = File(android.os.Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }
        // The download root points at the folder the rows use, so opening and resuming touch the
        // files here.
        AppData.DOWNLOAD_ROOT.set(Uri.fromFile(folder).toString())
        // The finished row needs a real file for the open step to read.
        File(folder, "done.txt").writeText("done")
        val database = DownloadDatabase.getInstance(app)
        val root = DocumentFile.fromFile(folder)
        val done = DownloadInfo(-1, server.url("/done"), "text/plain", root, "done.txt", 4, false, 2, 1)
        val paused = DownloadInfo(-1, server.url("/file"), "text/plain", root, "report.txt", 14, true, 1, 4)
        database.insert(done)
        database.insert(paused)

        val service = Robolectric.buildService(DownloadService::class.java).create()
        // Robolectric hands this binder to any bindService call for the component, so the screen
        // talks to the real service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadService::class.java),
            service.get().onBind(Intent(app, DownloadService::class.java)))
        val screen = Robolectric.buildActivity(DownloadListActivity::class.java).setup().get()
        idle()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        fun row(position: Int): android.view.View {
            // An exact 1000 by 2000 measure, built with MeasureSpec.EXACTLY (1 shl 30), plus a
            // layout, makes view holders exist; repeating them picks up adapter changes.
            list.measure(1000 or (1 shl 30), 2000 or (1 shl 30))
            list.layout(0, 0, 1000, 2000)
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }
        fun status(position: Int) = row(position).findViewById<TextView>(R.id.statusTextView).text.toString()
        fun choose(position: Int, title: String) {
            val menu = ContextMenuBuilder(screen)
            row(position).createContextMenu(menu)
            // Finds the menu item by its title and runs it as a tap would.
            val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
            menu.performItemAction(item, 0)
            idle()
        }
        assertEquals(listOf("Done", "Paused"), listOf(status(0), status(1)))

        row(0).performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The file is offered as a content URI, readable through the resolver below.
        assertEquals("content", open.data!!.scheme)
        assertEquals("done", screen.contentResolver.openInputStream(open.data!!)!!.reader().readText())

        // Kept from before the delete, to check that the stale row no longer opens anything.
        val doneRow = row(0)
        choose(0, "Delete file")
        assertFalse(File(folder, "done.txt").exists())
        assertNull(database.getById(done.id))
        // Only the paused row is left, now at position 0.
        assertEquals(1, list.adapter!!.itemCount)
        doneRow.performClick()
        assertNull(shadowOf(screen).nextStartedActivity)

        choose(0, "Resume")
        // Skips other started services until the one carrying the resume extra.
        val resume = generateSequence { shadowOf(app).nextStartedService }.first { it.hasExtra(DownloadService.EXTRA_RESUME) }
        // The intent runs through the service built above.
        service.withIntent(resume).startCommand(0, 2)
        assertTrue(waitFor { database.getById(paused.id)?.status == 1 })
        // The resumed row turns to Done, and the file then holds the server's body.
        assertTrue(waitFor { status(0) == "Done" })
        assertEquals("hello download", File(folder, "report.txt").readText())

        val fragment = screen.supportFragmentManager.fragments.single() as DownloadListFragment
        // Pushes a progress update straight into the fragment: 41600 of 160000 bytes.
        fragment.onDownloadInfo(database.getById(paused.id)!!.apply { status = 0; totalBytes = 160000; downloadedBytes = 41600 })
        val bar = row(0).findViewById<ProgressBar>(R.id.progressBar)
        // The bar shows raw byte counts, not a percentage.
        assertEquals(160000 to 41600, bar.max to bar.progress)
    }
}
