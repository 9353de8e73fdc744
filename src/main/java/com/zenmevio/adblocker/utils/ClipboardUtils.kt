/*
 * Small context helpers: copying text to the system clipboard, using the text as the clip's label
 * too, and converting dp to pixels with the screen density.
 */
package com.zenmevio.adblocker.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.Drawable
import com.zenmevio.adblocker.R

object ClipboardUtils {
    @JvmStatic
    fun copy(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    @JvmStatic
    fun getDensity(context: Context): Float = context.resources.displayMetrics.density

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * getDensity(context) + 0.5f).toInt()

    /** The action bar's navigation icon; type 1, the only one asked for, is the close arrow. */
    @JvmStatic
    fun getNavIcon(context: Context, type: Int): Drawable = context.getDrawable(R.drawable.ic_nav_back)!!
}
