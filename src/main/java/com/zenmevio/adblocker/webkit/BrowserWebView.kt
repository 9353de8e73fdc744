/*
 * Extends WebView with an identity from a process-wide counter and two counters that the page
 * callbacks bump, which callers compare to spot changes.
 */
package com.zenmevio.adblocker.webkit

import android.content.Context
import android.view.View
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicLong

/** The browser's web view: it carries the identity of its tab and counts its page changes. */
class BrowserWebView(context: Context) : WebView(context) {
    /** Shared by the tab, its saved files and its session cookies. */
    var identityId: Long = nextIdentity.incrementAndGet()

    private var contentIndex = 0
    private var pageVersion = 0

    fun getView(): View = this

    fun getWebView(): WebView = this

    /** Changes whenever a page finishes, so a tab knows its thumbnail is out of date. */
    fun getContentIndex(): Int = contentIndex

    /** Changes whenever a page starts. */
    fun getPageVersion(): Int = pageVersion

    fun onPageStarted() {
        pageVersion++
    }

    fun onPageFinished() {
        contentIndex++
    }

    /** True when the view holds no page, as a window opened only for a download does. */
    fun shouldShowDialog(): Boolean = url.isNullOrEmpty() || url == "about:blank"

    companion object {
        /**
         * Seeded from the clock and incremented before use, so the first view gets that time plus
         * one and no two views created in the process start with the same id.
         */
        private val nextIdentity = AtomicLong(System.currentTimeMillis())
    }
}
