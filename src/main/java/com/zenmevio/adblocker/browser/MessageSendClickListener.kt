/*
 * Sends the wrapped message to its target handler on any click of the attached dialog's button.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.os.Message

class MessageSendClickListener(private val message: Message) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        message.sendToTarget()
    }
}
