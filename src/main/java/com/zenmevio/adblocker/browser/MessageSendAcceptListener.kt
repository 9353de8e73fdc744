/*
 * Sends the wrapped message to its target handler when the attached dialog button is clicked.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.os.Message

class MessageSendAcceptListener(private val message: Message) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        message.sendToTarget()
    }
}
