/*
 * Confirms the pending JavaScript result on button click and ignores the clicked button's index.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.webkit.JsResult

class JsResultConfirmClick(private val result: JsResult) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        result.confirm()
    }
}
