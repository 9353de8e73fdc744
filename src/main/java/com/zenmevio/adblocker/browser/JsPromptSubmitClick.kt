/*
 * Confirms the JavaScript prompt on button click, using the edit field's text as it stands at
 * click time.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.webkit.JsPromptResult
import android.widget.EditText

class JsPromptSubmitClick(private val result: JsPromptResult, private val input: EditText) :
    DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        result.confirm(input.text.toString())
    }
}
