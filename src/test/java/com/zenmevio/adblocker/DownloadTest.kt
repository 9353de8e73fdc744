/*
 * Tests downloads end to end and piece by piece: the browser's confirm dialog, download modes, a
 * schema upgrade, name and header parsing through a fake Connection, data URLs, unreachable hosts,
 * and stopping a DownloadWorker on its own thread. Service intents run through a service built
 * with Robolectric, and results are read from the database and folder.
 */
package com.zenmevio.adblocker

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.support.v4.provider.DocumentFile
import android.support.v7.app.AlertDialog
import android.webkit.DownloadListener
import com.zenmevio.adblocker.download.core.model.DownloadInfo
import com.zenmevio.adblocker.download.core.model.DownloadRequest
import com.zenmevio.adblocker.download.http.DownloadStatusFormatter
import com.zenmevio.adblocker.download.http.acceptsRanges
import com.zenmevio.adblocker.download.http.getContentLength
import com.zenmevio.adblocker.download.http.getMimeType
import com.zenmevio.adblocker.download.http.resolveFileName
import com.zenmevio.adblocker.download.service.DownloadDatabase
import com.zenmevio.adblocker.download.service.DownloadService
import com.zenmevio.adblocker.download.service.DownloadTask
import com.zenmevio.adblocker.download.task.DownloadWorker
import com.zenmevio.adblocker.download.task.http.Connection
import com.zenmevio.adblocker.settings.prefs.AppData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

/** A page's download, written by DownloadService into the download folder. */
class DownloadTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Made on first use under the app's files folder; tests that save to it point the download
     * root here first.
     */
    private val folder by lazy { File(app.filesDir, "downloads").apply { mkdirs() } }
    private val database get() = DownloadDatabase.getInstance(app)

    private fun rows() = database.getPage(0, 100)

    /**
     * Builds a fresh service for each intent and runs one start command with it.
     */
    private fun startService(intent: Intent) = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)

    /**
     * Starts a download directly, without the browser, for a URL and an optional file name.
     */
    private fun download(url: String, name: String? = null) = startService(Intent(app, DownloadService::class.java)
        .putExtra(DownloadService.EXTRA_TASK, DownloadTask(url, name, DownloadRequest(null, null))))

    @Test
    fun aPageDownloadConfirmedInTheDialogIsWrittenToTheDownloadFolder() = DownloadServer().use { server ->
        AppData.DOWNLOAD_ROOT.set(Uri.fromFile(folder).toString())
        val browser = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        // The listener the browser set on its web view, called here as the page would call it.
        val listener = shadowOf(browser.tabManager.currentTab.webView).downloadListener as DownloadListener
        listener.onDownloadStart(server.url("/file"), "agent", "attachment; filename=\"report.txt\"", "text/plain", 14)
        idle()
        val dialog = (browser.supportFragmentManager.findFragmentByTag("download") as DialogFragment).dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming only queues a service intent; running it through a built service starts the
        // transfer.
        startService(shadowOf(app).nextStartedService)

        // Waits for the single row to reach status 1 before checking its name and bytes.
        assertTrue(waitFor { rows().firstOrNull()?.status == 1 })
        assertEquals("report.txt", rows().single().fileName)
        assertArrayEquals(server.body, File(folder, "report.txt").readBytes())
    }

    @Test
    fun theDownloadModeChoosesWhatAPageDownloadDoes() {
        val browser = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        val listener = shadowOf(browser.tabManager.currentTab.webView).downloadListener as DownloadListener
        fun start(mode: Int) {
            AppData.downloadMode.set(mode)
            listener.onDownloadStart("https://x.example/a.pdf", "agent", "attachment", "application/pdf", 10)
            idle()
        }
        fun dialogShown() = browser.supportFragmentManager.findFragmentByTag("download") != null
        // Startup work is flushed and earlier launches cleared, so each check below sees only what
        // its own mode started.
        idle()
        shadowOf(browser).clearNextStartedActivities()
        // Mode 0 neither shows the dialog nor starts an activity.
        start(0)
        assertFalse(dialogShown())
        assertEquals(null, shadowOf(browser).nextStartedActivity)
        // Mode 5 goes straight to a chooser.
        start(5)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(browser).nextStartedActivity.action)
        assertFalse(dialogShown())
        // Mode 4 shows a list dialog; tapping position 2 leads to a chooser wrapping a SEND of the
        // URL as text.
        start(4)
        ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>().last { it.listView != null }
            .listView.performItemClick(null, 2, 2)
        val shared = shadowOf(browser).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "https://x.example/a.pdf", shared.action to shared.getStringExtra(Intent.EXTRA_TEXT))
        // Mode 3 ends in the toast and the download dialog, since no app here opens the PDF.
        start(3)
        assertEquals("No app can open this", ShadowToast.getTextOfLatestToast())
        assertTrue(dialogShown())
    }

    @Test
    fun aSchemaUpgradeLeavesAnEmptyTableThatTakesNewDownloads() {
        val info = { DownloadInfo(-1, "https://x.example/a", "text/plain", DocumentFile.fromFile(folder), "a", 1, false, 0, 1) }
        database.insert(info())
        // The row stored before the upgrade is gone afterwards, and a new insert still works.
        database.use { database.onUpgrade(this, 1, 2) }
        assertEquals(0, rows().size)
        database.insert(info())
        assertEquals(1, rows().size)
    }

    /**
     * A Connection that only answers header lookups, by exact name with the first value;
     * everything else does nothing, and reading a body throws.
     */
    private class Headers(private val headers: Map<String, List<String>>) : Connection {
        override fun getHeaderFields() = headers
        override fun getHeaderField(name: String) = headers[name]?.first()
        override fun setConnectTimeout(timeout: Int) = Unit
        override fun setFollowRedirects(follow: Boolean) = Unit
        override fun getResponseCode() = 200
        override fun getInputStream() = throw UnsupportedOperationException()
        override fun setCookie(cookie: String?) = Unit
        override fun setReferer(referer: String?) = Unit
        override fun setUserAgent(context: android.content.Context, userAgent: String?) = Unit
        override fun setRange(range: String) = Unit
        override fun connect() = Unit
        override fun setRequestHeader(key: String, value: String) = Unit
    }

    @Test
    fun fileNamesAreTakenFromTheHeadersOrUrlAndKeptUnique() {
        val root = DocumentFile.fromFile(folder)
        // An RFC 5987 filename* value: UTF-8 bytes percent-encoded, decoded to café.txt.
        val named = Headers(mapOf("Content-Disposition" to listOf("attachment; filename*=UTF-8''caf%C3%A9.txt")))
        assertEquals("café.txt", named.resolveFileName(root, "https://x.example/a.bin", null, "download"))
        File(folder, "café.txt").writeText("taken")
        // A name with the unfinished-download suffix counts as taken too, so after café.txt and
        // café (1).txt the next free name is café (2).txt.
        File(folder, "café (1).txt.magellandownload").writeText("unfinished")
        assertEquals("café (2).txt", named.resolveFileName(root, "https://x.example/a.bin", null, "download"))
        // With no header the last path segment is used; a URL ending in a slash falls back to the
        // default name passed in.
        assertEquals("a.bin", Headers(emptyMap()).resolveFileName(root, "https://x.example/a.bin", null, "download"))
        assertEquals("download", Headers(emptyMap()).resolveFileName(root, "https://x.example/", null, "download"))
    }

    @Test
    fun mimeTypeLengthAndRangesComeFromTheHeaders() {
        // Parameters after the semicolon are dropped from the type.
        val full = Headers(mapOf("Content-Type" to listOf("text/html; charset=utf-8"), "Content-Length" to listOf("42"),
            "Accept-Ranges" to listOf("bytes")))
        assertEquals("text/html", full.getMimeType())
        assertEquals(42L, full.getContentLength())
        assertTrue(full.acceptsRanges())
        // No type falls back to application/octet-stream, a non-numeric length gives -1, and
        // "none" means no ranges.
        val bare = Headers(mapOf("Content-Length" to listOf("many"), "Accept-Ranges" to listOf("none")))
        assertEquals("application/octet-stream", bare.getMimeType())
        assertEquals(-1L, bare.getContentLength())
        assertFalse(bare.acceptsRanges())
    }

    @Test
    fun dataUrlsAreDecodedAndUnreachableUrlsFail() {
        AppData.DOWNLOAD_ROOT.set(Uri.fromFile(folder).toString())
        // The base64 payload is written decoded, as the assertion below checks.
        download("data:text/plain;base64,aGVsbG8=", "hello.txt")
        assertTrue(waitFor { rows().any { it.fileName == "hello.txt" && it.status == 1 } })
        assertEquals("hello", File(folder, "hello.txt").readText())
        // Without base64 the payload is percent-decoded, %0A becoming a newline.
        download("data:text/csv,name,age%0AAda,36", "people.csv")
        assertTrue(waitFor { rows().any { it.fileName == "people.csv" && it.status == 1 } })
        assertEquals("name,age\nAda,36", File(folder, "people.csv").readText())

        // Binds a free port and closes it at once, so connecting to it is refused and the row ends
        // at status 512.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        download("http://127.0.0.1:$closedPort/gone", "gone.bin")
        assertTrue(waitFor { rows().any { it.fileName == "gone.bin" && it.status == 512 } })
    }

    @Test
    fun pauseKeepsThePartialFileAndCancelDeletesIt() = DownloadServer().use { server ->
        fun run(stop: (DownloadWorker) -> Unit): DownloadInfo {
            // The slow endpoint keeps the worker busy for seconds, long enough to stop it
            // mid-transfer.
            val info = DownloadInfo(1, server.url("/slow"), "application/octet-stream", DocumentFile.fromFile(folder),
                "big.bin", -1, false, 0, 0)
            val worker = DownloadWorker(app, info, info.request)
            // Reset so the wait below sees this run's request, not the previous one's.
            server.slowStarted = false
            val download = thread { worker.download() }
            assertTrue(waitFor { server.slowStarted })
            // About 300 ms of chunks, roughly six at 50 ms each, reach the partial file before the
            // stop.
            Thread.sleep(300)
            stop(worker)
            download.join(10000)
            return info
        }
        assertEquals(4, run { it.pause() }.status)
        assertEquals(listOf("big.bin.magellandownload"), folder.list()!!.toList())
        assertEquals(2, run { it.cancel() }.status)
        // Cancelling leaves the folder empty, so the partial file kept by the paused run is gone
        // as well.
        assertEquals(listOf<String>(), folder.list()!!.toList())
    }
}
