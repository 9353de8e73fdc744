/*
 * Rejects context menu requests from any view other than a BrowserWebView with
 * IllegalArgumentException, and passes the rest to the subclass's populateContextMenu with the
 * view already cast.
 */
package com.zenmevio.adblocker.webkit

import android.view.ContextMenu
import android.view.View

abstract class BaseContextMenuListener : View.OnCreateContextMenuListener {
    override fun onCreateContextMenu(menu: ContextMenu, v: View, info: ContextMenu.ContextMenuInfo?) {
        if (v !is BrowserWebView) {
            throw IllegalArgumentException()
        }

        populateContextMenu(menu, v, info)
    }

    abstract fun populateContextMenu(menu: ContextMenu?, view: BrowserWebView,
                                     info: ContextMenu.ContextMenuInfo?)

}
