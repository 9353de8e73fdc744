/*
 * Confirms the pending JavaScript result when the attached dialog button is clicked, whatever its
 * index.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.webkit.JsResult

class JsResultAcceptClick(private val result: JsResult) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        result.confirm()
    }
}
