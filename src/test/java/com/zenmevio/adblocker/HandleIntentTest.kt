/*
 * Sends intents the way other apps would, through HandleIntentActivity, and forwards whatever
 * activity it starts into one BrowserActivity. Each step then checks the current tab's URL and the
 * tab count. The lazy browser is built once per test and reused by every send, so the tab counts
 * in a test build on the earlier steps and their order matters. send also checks that the
 * forwarded intent targets BrowserActivity. It returns null when the handler starts nothing, and
 * in that case the browser is never built.
 */
package com.zenmevio.adblocker

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import com.zenmevio.adblocker.settings.prefs.AppData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What other apps send reaches BrowserActivity's tabs. */
class HandleIntentTest : AppTest() {
    private val browser by lazy { Robolectric.buildActivity(BrowserActivity::class.java).setup() }

    /** Sends the intent through HandleIntentActivity and hands what it starts to the browser. */
    private fun send(intent: Intent): Intent? {
        val handler = Robolectric.buildActivity(HandleIntentActivity::class.java, intent).setup().get()
        // An empty intent starts no activity, so returning here skips the browser entirely.
        val started = shadowOf(handler).nextStartedActivity ?: return null
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        // The intent reaches the running activity the way a repeated launch would, instead of
        // starting a second browser.
        browser.newIntent(started)
        return started
    }

    private fun currentUrl() = browser.get().tabManager.currentTab.webView.url

    @Test
    fun viewSearchSendAndVoiceResultsOpenInTheBrowser() {
        send(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")))
        assertEquals("https://example.org/a", currentUrl())
        // The first VIEW loads into the tab the browser starts with, so the count stays at 1.
        assertEquals(1, browser.get().tabManager.tabCount)

        send(Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "https://example.org/b")
            .putExtra(HandleIntentActivity.EXTRA_OPEN_FROM_MAGELLAN, true))
        assertEquals("https://example.org/b", currentUrl())
        // The second VIEW opens a new tab: the count rises to 2.
        assertEquals(2, browser.get().tabManager.tabCount)

        // %s in the template takes the encoded query, so "two words" becomes "q=two+words".
        AppData.searchUrl.set("https://search.example/?q=%s")
        send(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "two words"))
        assertEquals("https://search.example/?q=two+words", currentUrl())

        send(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.org/c"))
        assertEquals("http://example.org/c", currentUrl())
        send(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "example.org/d"))
        assertEquals("http://example.org/d", currentUrl())
        send(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "plain words"))
        assertEquals("https://search.example/?q=plain+words", currentUrl())

        send(Intent("android.speech.action.VOICE_SEARCH_RESULTS").putStringArrayListExtra(
            "android.speech.extras.VOICE_SEARCH_RESULT_URLS", arrayListOf("https://example.org/e", "https://example.org/f")))
        assertEquals("https://example.org/e", currentUrl())
        // Only the first voice URL is loaded. The count is still 2 after the search, the three
        // shares and the voice result, so these all replaced the current tab's page.
        assertEquals(2, browser.get().tabManager.tabCount)

        // When the application id matches the browser's own package, a third tab opens. Back then
        // closes it and returns to the previous tab and its URL.
        send(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "own")
            .putExtra("com.android.browser.application_id", browser.get().packageName))
        assertEquals(3, browser.get().tabManager.tabCount)
        browser.get().onBackPressed()
        assertEquals(2, browser.get().tabManager.tabCount)
        assertEquals("https://example.org/e", currentUrl())
    }

    @Test
    fun emptyInputShowsPageNotFoundAndStartsNothing() {
        // Empty shared text starts nothing, and a toast reports it.
        assertNull(send(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "")))
        assertEquals("Nothing to open", ShadowToast.getTextOfLatestToast())
    }
}
