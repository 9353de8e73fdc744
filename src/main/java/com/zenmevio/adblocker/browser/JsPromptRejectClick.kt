/*
 * Cancels the pending JavaScript prompt result when the attached dialog button is clicked.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.webkit.JsPromptResult

class JsPromptRejectClick(private val result: JsPromptResult) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        result.cancel()
    }
}
