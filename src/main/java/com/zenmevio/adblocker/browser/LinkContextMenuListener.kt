/*
 * Builds the long-press menu for links in a browser web view: open the link in a new tab, or copy
 * its URL.
 */
package com.zenmevio.adblocker.browser

import android.view.ContextMenu
import android.webkit.WebView
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.utils.ClipboardUtils
import com.zenmevio.adblocker.webkit.BaseContextMenuListener
import com.zenmevio.adblocker.webkit.BrowserWebView

/** The menu of a long-pressed link: open it in a new tab, or copy it. */
class LinkContextMenuListener(private val browser: BrowserController) : BaseContextMenuListener() {
    override fun populateContextMenu(menu: ContextMenu?, view: BrowserWebView, info: ContextMenu.ContextMenuInfo?) {
        // The hit test describes what lay under the press. For link types, its extra holds the
        // link URL.
        val result = view.hitTestResult
        val url = result.extra
        // Only plain and image links are handled. Other targets, or a missing URL, leave the menu
        // untouched.
        if (menu == null || url == null || (result.type != WebView.HitTestResult.SRC_ANCHOR_TYPE &&
                    result.type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) return
        menu.setHeaderTitle(url)
        // Each click handler returns true to mark the click as consumed.
        menu.add(R.string.open_in_new_tab).setOnMenuItemClickListener { browser.activity.newTab(url); true }
        menu.add(R.string.copy_link).setOnMenuItemClickListener { ClipboardUtils.copy(browser.activity, url); true }
    }
}
