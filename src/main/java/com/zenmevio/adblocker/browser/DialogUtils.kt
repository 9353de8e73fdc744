/*
 * Asks whether to close a tab that holds only a download, and removes it from the tab manager on
 * OK.
 */
package com.zenmevio.adblocker.browser

import android.app.AlertDialog
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.tabs.TabManager
import com.zenmevio.adblocker.tabs.TabView

object DialogUtils {
    /** Offers to close a tab that was opened only for a download and holds no page. */
    @JvmStatic
    fun show(tabManager: TabManager, tab: TabView?) {
        // A null tab shows nothing.
        if (tab == null) return
        // The dialog is built on the tab's web view context.
        AlertDialog.Builder(tab.webView.context)
            .setMessage(R.string.close_empty_tab)
            .setPositiveButton(android.R.string.ok) { _, _ -> tabManager.removeTab(tab) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
