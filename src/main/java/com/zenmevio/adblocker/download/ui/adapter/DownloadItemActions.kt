/*
 * Declares the callbacks a download list row uses to report a tap or to ask for its long-press
 * context menu.
 */
package com.zenmevio.adblocker.download.ui.adapter

import android.view.ContextMenu
import android.view.View

interface DownloadItemActions {
    fun onItemClick(view: View, position: Int)

    fun onCreateItemMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?, position: Int)
}
