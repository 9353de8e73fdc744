/*
 * Sends the wrapped message to its target handler when the dialog is cancelled, so cancelling
 * still delivers it.
 */
package com.zenmevio.adblocker.browser

import android.content.DialogInterface
import android.os.Message

class MessageSendCancelListener(private val message: Message) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface) {
        message.sendToTarget()
    }
}
