/*
 * Cancels the SSL error handler when its dialog is cancelled, giving the same result as a cancel
 * button.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.webkit.SslErrorHandler

internal class SslCancelDismissListener(private val handler: SslErrorHandler) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface) {
        handler.cancel()
    }
}
