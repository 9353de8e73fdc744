/*
 * Cancels the pending JavaScript result when its dialog is cancelled instead of answered through a
 * button.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.webkit.JsResult

class JsResultCancelListener(private val result: JsResult) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface) {
        result.cancel()
    }
}
