/*
 * Reloads the wrapped browser web view each time it is run.
 */
package com.zenmevio.adblocker.browser

import com.zenmevio.adblocker.webkit.BrowserWebView

internal class WebViewReloadRunnable(private val webView: BrowserWebView) : Runnable {
    override fun run() {
        webView.reload()
    }
}
