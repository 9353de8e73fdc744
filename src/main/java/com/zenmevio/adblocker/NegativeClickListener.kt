/*
 * Turns any dialog button click into a Boolean callback that always reports false.
 */
package com.zenmevio.adblocker

import android.content.DialogInterface

class NegativeClickListener(private val callback: (Boolean) -> Unit) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        callback(false)
    }

}
