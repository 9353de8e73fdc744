/*
 * Cancels the pending JavaScript result when the dialog is cancelled, which gives the same outcome
 * as a rejecting button.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.webkit.JsResult

class JsResultDismissListener(private val result: JsResult) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface) {
        result.cancel()
    }
}
