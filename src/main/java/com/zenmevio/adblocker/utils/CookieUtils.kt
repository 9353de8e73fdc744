/*
 * Builds one Cookie header value by parsing two name=value lists into an ordered map and joining
 * its entries with "; ".
 */
package com.zenmevio.adblocker.utils

import android.net.Uri

object CookieUtils {
    /**
     * Merges the cookies a page's script sees with the CookieManager's list for the URL; the
     * script's values win. The script's cookies are left out when the page has since moved to
     * another host.
     */
    @JvmStatic
    fun buildCookies(jsCookies: String, currentUrl: String, url: String, originalList: String?): String {
        val cookies = LinkedHashMap<String, String>()
        parse(originalList, cookies)
        // For example, the list "a=1; b=2" and the script's "b=3" on the same host give "a=1;
        // b=3", because each name keeps the place where it first appeared.
        if (Uri.parse(currentUrl).host == Uri.parse(url).host) parse(jsCookies, cookies)
        return cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    private fun parse(list: String?, into: MutableMap<String, String>) {
        list?.split(';')?.forEach { pair ->
            val index = pair.indexOf('=')
            // Pairs with no name before '=' are dropped.
            if (index > 0) into[pair.substring(0, index).trim()] = pair.substring(index + 1).trim()
        }
    }
}
