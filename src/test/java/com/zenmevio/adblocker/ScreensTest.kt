/*
 * Opens the history, read-it-later and help screens with Robolectric and checks what their lists
 * show and what a tap starts or returns. History entries go in through HistoryProvider, and saved
 * pages through the browser's SAVE_FOR_LATER action. The read-it-later archive files are written
 * by the test, because Robolectric's WebView writes none.
 */
package com.zenmevio.adblocker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.ListView
import com.zenmevio.adblocker.action.MenuAction
import com.zenmevio.adblocker.help.HelpActivity
import com.zenmevio.adblocker.history.BrowserHistoryActivity
import com.zenmevio.adblocker.history.HistoryProvider
import com.zenmevio.adblocker.readitlater.ReadItLaterActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** History, read it later, help. */
class ScreensTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the adapter's items as they are, which are HistoryItem objects in one screen and URL
     * strings in the other.
     */
    private fun listTexts(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it) }

    @Test
    fun historyListsVisitsNewestFirstAndPickModeReturnsTheTappedUrl() {
        val history = HistoryProvider.getInstance(app)
        for (page in listOf("a", "b", "c")) history.addVisit("https://$page.example/", "Page $page")

        // After recreate there is still exactly one fragment, so rebuilding the activity does not
        // add a second one.
        val plain = Robolectric.buildActivity(BrowserHistoryActivity::class.java).setup().recreate().get()
        assertEquals(1, plain.supportFragmentManager.fragments.size)
        val urls = listTexts(plain.findViewById(android.R.id.list)).map { (it as com.zenmevio.adblocker.history.HistoryItem).url }
        assertEquals(listOf("https://c.example/", "https://b.example/", "https://a.example/"), urls)

        val pick = Robolectric.buildActivity(BrowserHistoryActivity::class.java, Intent(Intent.ACTION_PICK)).setup().get()
        val list = pick.findViewById<ListView>(android.R.id.list)
        // Position 1 in newest-first order is b.
        list.performItemClick(list, 1, 1)
        assertEquals(Activity.RESULT_OK, shadowOf(pick).resultCode)
        assertEquals("https://b.example/", shadowOf(pick).resultIntent.dataString)
    }

    @Test
    fun pagesSavedForLaterAreListedAndOpenTheirSavedCopy() {
        val browser = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        val webView = browser.tabManager.currentTab.webView
        for (page in listOf("one", "two")) {
            webView.loadUrl("https://$page.example/")
            browser.dispatch(MenuAction.SAVE_FOR_LATER)
            // The short pause keeps the two saves apart. Later, the largest preference key is
            // taken as the page saved last.
            Thread.sleep(5)
        }
        // Robolectric's WebView writes no archive: put the files where the real one would.
        val titles = app.getSharedPreferences("readitlater", 0).all.keys
        titles.forEach { File(File(app.filesDir, "readitlater"), it).writeText("archive") }

        val screen = Robolectric.buildActivity(ReadItLaterActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(android.R.id.list)
        // The newest save is listed first.
        assertEquals(listOf("https://two.example/", "https://one.example/"), listTexts(list))
        list.performItemClick(list, 0, 0)
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        // Tapping an entry opens the browser on a file Uri of its saved copy, not on the page's
        // web URL.
        assertEquals(Uri.fromFile(File(File(app.filesDir, "readitlater"), titles.max())), started.data)
    }

    @Test
    fun helpLoadsTheHelpPageShippedWithTheApp() {
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        val url = help.getString(R.string.pref_help_url)
        assertEquals(url, shadowOf(help.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // The help URL points into the app's assets, so the prefix is removed to read the same
        // page with AssetManager.
        val page = app.assets.open(url.removePrefix("file:///android_asset/")).bufferedReader().readText()
        assert(page.contains("<h1>Help</h1>"))
    }
}
