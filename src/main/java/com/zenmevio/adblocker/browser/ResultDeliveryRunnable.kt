/*
 * When run, restores the given tab through the tab manager of the client's browser.
 */
package com.zenmevio.adblocker.browser

import com.zenmevio.adblocker.tabs.TabView

internal class ResultDeliveryRunnable(private val client: BrowserWebClient, private val tab: TabView) : Runnable {
    override fun run() {
        client.browser.tabManager.restoreTab(tab)
    }
}
