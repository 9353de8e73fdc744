/*
 * Takes the WebViewClient and WebChromeClient that Robolectric recorded on the current tab's
 * BrowserWebView and calls their callbacks directly, as a page would. It then answers the dialogs
 * they show by clicking buttons. The webView, client and chrome getters look up the current tab on
 * every access, so after a renderer crash they refer to the rebuilt web view. Answer catches the
 * JsResult that a dialog confirms or cancels, so the test can read what reached the page.
 */
package com.zenmevio.adblocker

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.EditText
import com.zenmevio.adblocker.browser.BrowserWebClient
import com.zenmevio.adblocker.history.HistoryProvider
import com.zenmevio.adblocker.webkit.BrowserChromeClient
import com.zenmevio.adblocker.webkit.BrowserWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** What a page asks of the browser. */
class PageClientsTest : AppTest() {
    private val browser by lazy { Robolectric.buildActivity(BrowserActivity::class.java).setup().get() }
    /**
     * This getter is recomputed on each access, so it follows tab changes instead of keeping the
     * first web view.
     */
    private val webView: BrowserWebView get() = browser.tabManager.currentTab.webView
    private val client get() = shadowOf(webView).webViewClient as BrowserWebClient
    private val chrome get() = shadowOf(webView).webChromeClient as BrowserChromeClient

    /**
     * JsResult passes itself to its receiver when confirmed or cancelled. Keeping it lets the test
     * read result afterwards.
     */
    private class Answer : JsResult.ResultReceiver {
        var result: JsResult? = null
        override fun onJsResultComplete(result: JsResult) {
            this.result = result
        }
    }

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Idling after the click runs the work the dialog posted to the main looper before the next
     * assertion.
     */
    private fun press(button: Int) {
        latestDialog().getButton(button).performClick()
        idle()
    }

    @Test
    fun dialogsCertificateErrorsWindowsAndHistoryReachThePage() {
        val alert = Answer()
        // A true return means the browser showed its own dialog. The positive button confirms the
        // alert.
        assertTrue(chrome.onJsAlert(webView, "https://a.example/", "Hello", JsResult(alert)))
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(alert.result!!.result)

        val prompt = Answer()
        chrome.onJsPrompt(webView, "https://a.example/", "Name?", "", JsPromptResult(prompt))
        (shadowOf(latestDialog()).view as EditText).setText("Ada")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Ada", (prompt.result as JsPromptResult).stringResult)

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://bad.example/"))
        // The negative button on the certificate dialog must cancel the handler.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(cancelled)

        val opener = webView
        // The message carries the opener's transport. onCreateWindow puts the new web view into it
        // and opens the page as a second tab.
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, opener.WebViewTransport())
        assertTrue(chrome.onCreateWindow(opener, false, true, message))
        assertEquals(2, browser.tabManager.tabCount)
        assertTrue((message.obj as WebView.WebViewTransport).webView is BrowserWebView)

        // A finished page is written to history. recent(10).first() shows it is listed first.
        client.onPageFinished(webView, "https://visited.example/")
        assertEquals("https://visited.example/", HistoryProvider.getInstance(browser).recent(10).first())
    }

    @Test
    fun aFinishedPageKeepsItsCookiesMergedWithTheStoredOnesForItsTab() {
        val tab = browser.tabManager.currentTab
        CookieManager.getInstance().setCookie("https://x.example/", "a=1")
        CookieManager.getInstance().setCookie("https://x.example/", "c=5")
        // Without this, loadUrl would not fire the client's page callbacks, so onPageFinished
        // would never run and never read document.cookie.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl("https://x.example/")
        idle()
        assertEquals("document.cookie", shadowOf(webView).lastEvaluatedJavascript)
        // The callback gets the value as a JSON-quoted string, the way evaluateJavascript returns
        // it.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"a=2; b=3\"")
        // The store is polled rather than read at once, because it is not filled by the time the
        // callback returns.
        assertTrue(waitFor { browser.sessionStore.cookiesFor(tab.identityId).isNotEmpty() })
        // In the merge, the page's a=2 replaces the stored a=1, c=5 is kept, and the new b=3 is
        // appended.
        assertEquals("a=2; c=5; b=3", browser.sessionStore.cookiesFor(tab.identityId))

        // A web view that belongs to no tab gets false, so no browser dialog is shown for it.
        assertFalse(chrome.onJsAlert(WebView(browser), "https://a.example/", "Hi", JsResult(Answer())))
    }

    @Test
    fun aCrashedRendererRebuildsTheTabWithItsSessionCookies() {
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl("https://x.example/")
        shadowOf(webView).pushEntryToHistory("https://x.example/")
        idle()
        val tab = browser.tabManager.currentTab
        // The tab is saved with cookies and its first URL, and only then navigated to /next.
        browser.sessionStore.saveCookies(tab.identityId, "session=abc")
        browser.tabManager.saveTabs()
        webView.loadUrl("https://x.example/next")
        idle()

        val crashed = webView
        // The client reports the crash as handled by returning true. The tab is then rebuilt with
        // a new web view at its latest URL, and the saved cookie goes back into CookieManager.
        assertTrue(client.onRenderProcessGone(crashed, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        idle()
        assertNotSame(crashed, browser.tabManager.currentTab.webView)
        assertEquals("https://x.example/next", browser.tabManager.currentTab.webView.url)
        assertEquals("session=abc", CookieManager.getInstance().getCookie("https://x.example/"))
    }
}
