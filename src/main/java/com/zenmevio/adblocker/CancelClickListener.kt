/*
 * Turns a dialog cancel into a Boolean callback that always reports false.
 */
package com.zenmevio.adblocker

import android.content.DialogInterface

class CancelClickListener(private val callback: (Boolean) -> Unit) : DialogInterface.OnCancelListener {

    override fun onCancel(dialogInterface: DialogInterface) {
        callback(false)
    }

}
