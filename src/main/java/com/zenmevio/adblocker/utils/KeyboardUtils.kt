/*
 * Judges whether the soft keyboard is up from how far the bottom of the visible frame sits above
 * the bottom of the decor view.
 */
package com.zenmevio.adblocker.utils

import android.app.Activity
import android.graphics.Rect

object KeyboardUtils {
    /** The soft keyboard is taken as shown when it hides more than 100dp of the window. */
    @JvmStatic
    fun isKeyboardShown(activity: Activity): Boolean {
        val root = activity.window.decorView
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        return root.height - visible.bottom > ClipboardUtils.dpToPx(activity, 100)
    }
}
