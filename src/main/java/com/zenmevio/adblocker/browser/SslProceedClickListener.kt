/*
 * Calls proceed when the attached button is clicked, so the page load continues despite the SSL
 * error.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.webkit.SslErrorHandler

internal class SslProceedClickListener(private val handler: SslErrorHandler) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        handler.proceed()
    }
}
