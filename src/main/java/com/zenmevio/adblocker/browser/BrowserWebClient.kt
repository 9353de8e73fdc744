/*
 * Turns a tab's web view events into browser behaviour. Page start and finish update the tab,
 * record history for non-private tabs and read back the page cookies. SSL errors, form
 * resubmission and script alerts, confirms and prompts each get a dialog whose buttons answer the
 * pending callback. Events are matched to tabs by the web view's identity through the tab manager,
 * so a view with no tab is dropped. New windows become new tabs, a dead render process gets its
 * tab rebuilt on the main thread, and favicons go to one cache shared by all clients.
 */
package com.zenmevio.adblocker.browser

import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.cache.AsyncFaviconCache
import com.zenmevio.adblocker.history.HistoryProvider
import com.zenmevio.adblocker.settings.prefs.AppData
import com.zenmevio.adblocker.tabs.TabView
import com.zenmevio.adblocker.utils.CoroutineUtils
import com.zenmevio.adblocker.webkit.BrowserChromeClient
import com.zenmevio.adblocker.webkit.BrowserWebView
import com.zenmevio.adblocker.webkit.WebViewStates
import com.zenmevio.adblocker.webrtc.PermissionManager
import com.zenmevio.adblocker.webrtc.WebRtcPermissionRequester
import kotlin.concurrent.thread

/** Page events of a tab's web view: they reach its tab, the history, the cookies and dialogs. */
class BrowserWebClient(val browser: BrowserController) : WebViewClient() {
    /**
     * Written for each finished page of a non-private tab, and read for visited-link colouring.
     */
    private val history = HistoryProvider.getInstance(browser.activity)

    /**
     * Only a BrowserWebView carries an identity. Any other view, or one whose tab is already gone,
     * gives null and the event is dropped.
     */
    private fun tabOf(view: WebView): TabView? =
        (view as? BrowserWebView)?.let { browser.tabManager.findTab(it.identityId) }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        (view as? BrowserWebView)?.onPageStarted()
        // The tab hears of the start after the web view itself.
        tabOf(view)?.onPageStarted(url, favicon)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onPageFinished(view: WebView, url: String) {
        val webView = view as? BrowserWebView ?: return
        webView.onPageFinished()
        val tab = tabOf(webView) ?: return
        tab.onPageFinished(webView, url)
        // Private tabs leave no history.
        if (!tab.isPrivate) history.addVisit(url, webView.title)
        // Reads the page's cookies by script. evaluateJavascript hands the JSON-encoded value to
        // the callback, which also holds the tab and URL.
        webView.evaluateJavascript("document.cookie", JsStringCallback<String>(this, tab, url) as ValueCallback<String>)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        val activity = browser.activity
        val text = TextView(activity)
        // The message is filled with the URL and the numeric primary error code.
        text.text = activity.getString(R.string.ssl_error, error.url, error.primaryError)
        text.setOnLongClickListener(CopyTextLongClickListener(text, this, error))
        // Proceed, Cancel and dismissing each answer the same handler, and the load waits until
        // one of them runs.
        AlertDialog.Builder(activity)
            .setTitle(R.string.ssl_error_title)
            .setView(text)
            .setPositiveButton(R.string.proceed, SslProceedClickListener(handler))
            .setNegativeButton(android.R.string.cancel, SslCancelClickListener(handler))
            .setOnCancelListener(SslCancelDismissListener(handler))
            .show()
    }

    override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) {
        // Dismissing the dialog counts as don't resend.
        AlertDialog.Builder(browser.activity)
            .setMessage(R.string.form_resubmission)
            .setPositiveButton(R.string.resend, MessageSendAcceptListener(resend))
            .setNegativeButton(R.string.dont_resend, MessageSendClickListener(dontResend))
            .setOnCancelListener(MessageSendCancelListener(dontResend))
            .show()
    }

    /** The tab is rebuilt once the dead web view is out of this call. */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // A view without a tab returns false, which leaves the loss to WebView's default handling.
        // Returning true marks it as handled here.
        val tab = tabOf(view) ?: return false
        Handler(Looper.getMainLooper()).post(ResultDeliveryRunnable(this, tab))
        return true
    }

    /**
     * An inner class, so every method shares this client's browser, history and tabOf.
     */
    inner class ChromeClient : BrowserChromeClient() {
        override fun jsAlert(view: BrowserWebView, url: String, message: String, result: JsResult): Boolean {
            // Returning true below tells WebView that this dialog replaces its own.
            AlertDialog.Builder(browser.activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, JsResultConfirmClick(result))
                .setOnCancelListener(JsResultCancelListener(result))
                .show()
            return true
        }

        override fun jsConfirm(view: BrowserWebView, url: String, message: String, result: JsResult): Boolean {
            confirm(message, result)
            return true
        }

        override fun jsBeforeUnload(view: BrowserWebView, url: String, message: String, result: JsResult): Boolean {
            // The leave-page question is put on its own line above the page's message.
            confirm(browser.string(R.string.leave_page) + "\n" + message, result)
            return true
        }

        private fun confirm(message: String, result: JsResult) {
            // Shared by confirm and before-unload: OK accepts, Cancel rejects, and dismissing has
            // its own listener.
            AlertDialog.Builder(browser.activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, JsResultAcceptClick(result))
                .setNegativeButton(android.R.string.cancel, JsResultRejectClick(result))
                .setOnCancelListener(JsResultDismissListener(result))
                .show()
        }

        override fun jsPrompt(view: BrowserWebView, url: String, message: String, defaultValue: String,
                              result: JsPromptResult): Boolean {
            // The field starts with the page's default answer, and the submit listener is given
            // the field itself.
            val input = EditText(browser.activity)
            input.setText(defaultValue)
            AlertDialog.Builder(browser.activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, JsPromptSubmitClick(result, input))
                .setNegativeButton(android.R.string.cancel, JsPromptRejectClick(result))
                .setOnCancelListener(JsPromptDismissListener(result))
                .show()
            return true
        }

        /** The new window opens as a new tab. */
        override fun createWindow(view: BrowserWebView, isDialog: Boolean, isUserGesture: Boolean,
                                  resultMsg: Message): Boolean {
            // A fresh web view from the activity, with the same clients and settings as any tab.
            val webView = browser.activity.createWebView(WebViewStates.fromBundle(Bundle()))
            browser.tabManager.addTab(browser.tabManager.createTab(webView))
            (resultMsg.obj as WebView.WebViewTransport).webView = webView
            // The transport now holds the new view. Sending the message lets WebView load the new
            // window into it.
            resultMsg.sendToTarget()
            return true
        }

        override fun closeWindow(web: BrowserWebView) {
            // A window closed by script removes its tab, if the tab still exists.
            tabOf(web)?.let { browser.tabManager.removeTab(it) }
        }

        override fun focusRequested(web: BrowserWebView) {
            // Makes the tab holding this web view the current one.
            browser.tabManager.setCurrentIndex(browser.tabManager.indexOfIdentity(web.identityId))
        }

        override fun titleReceived(web: BrowserWebView, title: String) {
            tabOf(web)?.onReceivedTitle(title)
        }

        override fun iconReceived(web: BrowserWebView, icon: Bitmap) {
            val tab = tabOf(web) ?: return
            tab.setFavicon(icon)
            // The icon is also kept in the shared cache, under the tab's label.
            favicons(browser).save(tab.label, icon)
        }

        @Suppress("UNCHECKED_CAST")
        override fun getVisitedHistory(callback: ValueCallback<Array<String>>) {
            // History is read on a new thread rather than the main thread. The cast lets a
            // deliverer of any value type take the callback.
            thread(block = HistoryValueDeliverer(history, callback as ValueCallback<Any?>))
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            val activity = browser.activity
            // The request goes to the PermissionManager, together with a requester built on the
            // activity's permissionRequester.
            PermissionManager.getManager(activity)
                .onPermissionRequest(request, WebRtcPermissionRequester(activity, activity.permissionRequester))
        }

        /** Allowed only while the setting is on and Android gives this app location access. */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // With the setting off, the page is refused at once. The final false means the choice
            // is not remembered.
            if (!AppData.web_geolocation.get()) {
                callback.invoke(origin, false, false)
                return
            }
            val activity = browser.activity
            CoroutineUtils.launch {
                requestLocationPermission(activity, activity.permissionRequester)
                // The setting is read again after the request, and access is granted only if both
                // it and the app's location access hold. Retain stays false, so WebView asks again
                // next time.
                callback.invoke(origin, AppData.web_geolocation.get() && activity.hasLocationAccess(), false)
            }
        }
    }

    companion object {
        /**
         * Shared by every client. It is built with the application context, so no activity is
         * passed to it.
         */
        private var favicons: AsyncFaviconCache? = null

        /** One writer thread for the favicons of every tab. */
        @Synchronized
        private fun favicons(browser: BrowserController) =
            favicons ?: AsyncFaviconCache(browser.activity.applicationContext).also { favicons = it }
    }
}
