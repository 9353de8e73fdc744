/*
 * Cancels the pending JavaScript prompt result when its dialog is cancelled instead of answered.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.webkit.JsPromptResult

class JsPromptDismissListener(private val result: JsPromptResult) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface) {
        result.cancel()
    }
}
