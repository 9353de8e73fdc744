/*
 * Picks a URL for a WebView without ever returning null.
 */
package com.zenmevio.adblocker.webkit

import android.webkit.WebView

object WebViewHelper {
    /** The shown URL, else the one first asked for, else an empty string. */
    @JvmStatic
    fun currentUrl(webView: WebView): String = webView.url ?: webView.originalUrl ?: ""
}
