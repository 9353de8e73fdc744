package com.zenmevio.adblocker

import com.zenmevio.adblocker.browser.BrowserWebClient
import com.zenmevio.adblocker.download.service.DownloadDatabase
import com.zenmevio.adblocker.history.HistoryProvider
import com.zenmevio.adblocker.theme.ThemeColors
import com.zenmevio.adblocker.webrtc.PermissionDatabase
import com.zenmevio.adblocker.webrtc.PermissionManager
import org.robolectric.shadows.ShadowLooper

/** The app keeps process-wide singletons; each Robolectric test gets a new app and files. */
fun resetSingletons() {
    for ((type, field) in listOf(
        DownloadDatabase::class.java to "instance", PermissionDatabase::class.java to "instance",
        PermissionManager::class.java to "instance", HistoryProvider::class.java to "instance",
        BrowserWebClient::class.java to "favicons", ThemeColors::class.java to "currentName",
        Class.forName("com.zenmevio.adblocker.cache.FaviconCache") to "instance",
        Class.forName("com.zenmevio.adblocker.cache.IndexDatabase") to "helper"
    )) type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
}

fun idle() = ShadowLooper.idleMainLooper()
