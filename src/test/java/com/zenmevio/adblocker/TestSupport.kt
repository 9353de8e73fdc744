/*
 * Gives Robolectric tests a base class whose @After hook empties a fixed list of static fields
 * through reflection, plus idle for running work queued on the main looper.
 */
package com.zenmevio.adblocker

import com.zenmevio.adblocker.browser.BrowserWebClient
import com.zenmevio.adblocker.download.service.DownloadDatabase
import com.zenmevio.adblocker.history.HistoryProvider
import com.zenmevio.adblocker.theme.ThemeColors
import com.zenmevio.adblocker.webrtc.PermissionDatabase
import com.zenmevio.adblocker.webrtc.PermissionManager
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The app keeps process-wide singletons, while each Robolectric test gets a new app and new files:
 * they are dropped after each test, so that the next one starts as the app does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After
    fun dropSingletons() = resetSingletons()
}

fun resetSingletons() {
    // Each pair is a class and one of its static fields, made accessible because it need not be
    // public. A held SQLiteOpenHelper is closed before the field is set to null, so its database
    // file is not left open. A missing class or field throws and fails the test.
    for ((type, field) in listOf(
        DownloadDatabase::class.java to "instance", PermissionDatabase::class.java to "instance",
        PermissionManager::class.java to "instance", HistoryProvider::class.java to "instance",
        BrowserWebClient::class.java to "favicons", ThemeColors::class.java to "currentName",
        Class.forName("com.zenmevio.adblocker.cache.FaviconCache") to "instance",
        Class.forName("com.zenmevio.adblocker.cache.IndexDatabase") to "helper",
        Class.forName("com.zenmevio.adblocker.browser.PermissionUtilsKt") to "prefsCache"
    )) type.getDeclaredField(field).apply { isAccessible = true }.run {
        (get(null) as? android.database.sqlite.SQLiteOpenHelper)?.close()
        set(null, null)
    }
}

fun idle() = ShadowLooper.idleMainLooper()
