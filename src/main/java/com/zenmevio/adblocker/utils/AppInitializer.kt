/*
 * Two start-up steps: one updates the download records left over from the last run, the other lets
 * web views accept cookies.
 */
package com.zenmevio.adblocker.utils

import android.content.Context
import android.webkit.CookieManager
import com.zenmevio.adblocker.download.service.DownloadDatabase

object AppInitializer {
    /** Downloads that were running when the app last stopped are marked interrupted (516). */
    @JvmStatic
    fun initialize(context: Context) {
        DownloadDatabase.getInstance(context).updateNewDownloadsState()
    }

    /** Pages may keep cookies, which the session store saves per tab. */
    @JvmStatic
    fun initialize() {
        CookieManager.getInstance().setAcceptCookie(true)
    }
}
