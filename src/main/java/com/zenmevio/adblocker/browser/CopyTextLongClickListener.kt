/*
 * Copies the text view's current text to the clipboard on long click, using the client's browser
 * activity as context.
 */
package com.zenmevio.adblocker.browser

import android.net.http.SslError
import android.view.View
import android.widget.TextView
import com.zenmevio.adblocker.utils.ClipboardUtils

internal class CopyTextLongClickListener(
    private val textView: TextView,
    private val client: BrowserWebClient,
    private val error: SslError
) : View.OnLongClickListener {
    /**
     * Returning true marks the long click as consumed.
     */
    override fun onLongClick(view: View): Boolean {
        ClipboardUtils.copy(client.browser.activity, textView.text.toString())
        return true
    }
}
