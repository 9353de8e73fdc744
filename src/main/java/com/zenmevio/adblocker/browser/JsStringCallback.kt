/*
 * Takes a script result string from a WebView and saves cookies for the tab's identity in the
 * session store. A non-empty result is merged with the cookie manager's cookies for the URL on a
 * background thread. Any other result re-saves the identity's stored cookies.
 */
package com.zenmevio.adblocker.browser

import android.webkit.CookieManager
import android.webkit.ValueCallback
import com.zenmevio.adblocker.tabs.TabView
import com.zenmevio.adblocker.utils.CookieUtils
import com.zenmevio.adblocker.webkit.WebViewHelper
import kotlin.concurrent.thread

internal class JsStringCallback<T>(
    private val client: BrowserWebClient,
    private val tab: TabView,
    private val url: String
) : ValueCallback<Any?> {
    fun handleJsValue(value: String?) {
        var cooked = value
        // Strip the surrounding quotes of the script result.
        if (cooked!!.startsWith('"') && cooked.endsWith('"')) {
            // For the input "\"a=1\"", which has length 5, substring(1, 4) leaves a=1.
            val last = cooked.length - 1
            cooked = cooked.substring(1, last)
        }
        // On an empty or "null" result, save the sessionStore's cookies for this identity instead.
        if (cooked.isNotEmpty() && cooked != "null") {
            val webView = tab.webView
            val currentUrl = WebViewHelper.currentUrl(webView)
            // Cookie lookup and building run off the calling thread, while the web view's current
            // URL is read beforehand on the calling thread.
            thread {
                val cookieManager = CookieManager.getInstance()
                val originalList = cookieManager.getCookie(url)
                val cookieList = CookieUtils.buildCookies(cooked, currentUrl, url, originalList)
                client.browser.sessionStore.saveCookies(
                    tab.identityId,
                    cookieList
                )
            }
        } else {
            client.browser.sessionStore.saveCookies(
                tab.identityId,
                client.browser.sessionStore.cookiesFor(tab.identityId)
            )
        }
    }

    override fun onReceiveValue(value: Any?) {
        handleJsValue(value as String?)
    }
}
