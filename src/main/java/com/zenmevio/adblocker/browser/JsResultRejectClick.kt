/*
 * Cancels the pending JavaScript result when the attached dialog button is clicked, ignoring which
 * button it was.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.webkit.JsResult

class JsResultRejectClick(private val result: JsResult) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        result.cancel()
    }
}
