/*
 * What BrowserActivity offers its page clients: the activity, its tabs, the per-identity cookie
 * store and string lookup by resource id.
 */
package com.zenmevio.adblocker.browser

import com.zenmevio.adblocker.BrowserActivity
import com.zenmevio.adblocker.tabs.TabManager

/** What the page clients need of the browser screen. */
interface BrowserController {
    val activity: BrowserActivity
    val tabManager: TabManager
    val sessionStore: SessionStore

    fun string(resId: Int): String
}
