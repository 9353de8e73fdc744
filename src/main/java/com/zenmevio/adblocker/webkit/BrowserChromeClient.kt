/*
 * Adapts WebChromeClient callbacks into open hooks that take a BrowserWebView. The overrides for
 * window, JavaScript dialog, progress, icon, title and focus events check the view's type and pass
 * only BrowserWebView instances on to the matching hook, so subclasses override those hooks rather
 * than the raw callbacks. The Boolean callbacks return false when the view is some other WebView
 * or when the hook keeps its default, which tells WebView the client did not handle the event. The
 * custom view, geolocation, video, console and history callbacks are overridden as empty bodies or
 * null and false results.
 */
package com.zenmevio.adblocker.webkit

import android.graphics.Bitmap
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

open class BrowserChromeClient : WebChromeClient() {
    open fun progressChanged(web: BrowserWebView, newProgress: Int) {}
    open fun focusRequested(web: BrowserWebView) {}
    open fun iconReceived(web: BrowserWebView, icon: Bitmap) {}
    open fun titleReceived(web: BrowserWebView, title: String) {}
    open fun touchIconReceived(view: BrowserWebView, url: String, precomposed: Boolean) {}
    /**
     * A subclass that returns true takes over the dialog and must confirm or cancel result itself;
     * the default false leaves the alert to WebView.
     */
    open fun jsAlert(view: BrowserWebView, url: String, message: String, result: JsResult): Boolean {
        return false
    }

    open fun jsPrompt(
        view: BrowserWebView,
        url: String,
        message: String,
        defaultValue: String,
        result: JsPromptResult
    ): Boolean {
        return false
    }

    /**
     * A subclass that returns true must send resultMsg carrying the new WebView; the default false
     * declines the new window.
     */
    open fun createWindow(
        view: BrowserWebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        return false
    }

    open fun closeWindow(web: BrowserWebView) {

    }

    open fun jsConfirm(
        view: BrowserWebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        return false
    }

    open fun jsBeforeUnload(
        view: BrowserWebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean = false

    /**
     * Left empty, so a request to show a custom view such as fullscreen video gets no view shown.
     */
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
    }

    override fun onHideCustomView() {

    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
    }

    override fun onGeolocationPermissionsHidePrompt() {}

    override fun getVideoLoadingProgressView(): View? = null

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean = false

    override fun getVisitedHistory(callback: ValueCallback<Array<String>>) {}

    override fun getDefaultVideoPoster(): Bitmap? = null


    /**
     * Close requests from a WebView that is not a BrowserWebView are dropped without notice.
     */
    override fun onCloseWindow(window: WebView) {
        if (window !is BrowserWebView)
            return
        closeWindow(window)
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // The && short-circuits, so createWindow never runs for other views and they always get
        // false.
        return view is BrowserWebView && createWindow(view, isDialog, isUserGesture, resultMsg)
    }

    override fun onJsAlert(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        // Returning false here, for foreign views or the default hook, lets WebView show its own
        // alert dialog.
        return view is BrowserWebView && jsAlert(view, url, message, result)
    }

    override fun onJsBeforeUnload(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        return view is BrowserWebView && jsBeforeUnload(view, url, message, result)
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        return view is BrowserWebView && jsConfirm(view, url, message, result)
    }

    override fun onJsPrompt(
        view: WebView,
        url: String,
        message: String,
        defaultValue: String,
        result: JsPromptResult
    ): Boolean {
        return view is BrowserWebView && jsPrompt(view, url, message, defaultValue, result)
    }

    /**
     * newProgress is passed through unchanged, in WebView's 0 to 100 range.
     */
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        if (view !is BrowserWebView) return
        progressChanged(view, newProgress)
    }

    override fun onReceivedIcon(view: WebView, icon: Bitmap) {
        if (view !is BrowserWebView) return
        iconReceived(view, icon)
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        if (view !is BrowserWebView) return
        titleReceived(view, title)
    }

    override fun onReceivedTouchIconUrl(
        view: WebView, url: String, precomposed: Boolean
    ) {
        if (view !is BrowserWebView) return
        touchIconReceived(view, url, precomposed)
    }

    override fun onRequestFocus(view: WebView) {
        if (view !is BrowserWebView) return
        focusRequested(view)
    }
}
