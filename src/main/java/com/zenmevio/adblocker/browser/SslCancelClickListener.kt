/*
 * Cancels the SSL error handler, which stops the load, when the attached dialog button is clicked.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.webkit.SslErrorHandler

internal class SslCancelClickListener(private val handler: SslErrorHandler) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        handler.cancel()
    }
}
