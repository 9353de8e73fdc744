/*
 * Maps each identity id to one cookie string in a private preferences file. restoreCookies splits
 * that string and sets each cookie for a URL in WebView's cookie manager.
 */
package com.zenmevio.adblocker.browser

import android.content.Context
import android.webkit.CookieManager

/**
 * The session cookies of each tab identity ("a=1; b=2"), kept in a preferences file so that a
 * tab rebuilt from its saved state gets them back.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session_cookies", Context.MODE_PRIVATE)

    /**
     * Written in the background by apply, replacing any earlier string of that identity.
     */
    fun saveCookies(identityId: Long, cookies: String) {
        prefs.edit().putString(identityId.toString(), cookies).apply()
    }

    /**
     * An identity that was never saved yields an empty string.
     */
    fun cookiesFor(identityId: Long): String = prefs.getString(identityId.toString(), "") ?: ""

    /** Puts the identity's cookies back into the CookieManager for the URL. */
    fun restoreCookies(identityId: Long, url: String) {
        if (url.isEmpty()) return
        val manager = CookieManager.getInstance()
        // "a=1; b=2" becomes "a=1" and "b=2", each set for the URL. An empty string splits into
        // one blank part, which is filtered out, so nothing is set.
        cookiesFor(identityId).split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { manager.setCookie(url, it) }
    }
}
