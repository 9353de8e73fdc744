/*
 * Binds to DownloadService and talks to it through a pair of Messengers. Requests go out through
 * the service's Messenger, and replies come back to a local Messenger that wraps a
 * DownloadInfoHandler. When the binder arrives, the client registers itself and asks for the
 * current download info before handing the service Messenger to ServiceConnector. Cancel and pause
 * requests are sent only while ServiceConnector reports a current Messenger; otherwise they are
 * dropped.
 */
package com.zenmevio.adblocker.download.service.messaging

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.zenmevio.adblocker.download.service.DownloadService
import com.zenmevio.adblocker.utils.ErrorLogger
import com.zenmevio.adblocker.utils.service.ServiceConnectionCallbacks
import com.zenmevio.adblocker.utils.service.ServiceConnector

class DownloadServiceClient(private val context: Context, listener: DownloadInfoHandler.DownloadInfoListener) :
    ServiceConnectionCallbacks<Messenger> {
    companion object {
        /**
         * The codes ServiceEventHandler dispatches on.
         */
        internal const val REGISTER_OBSERVER = 0
        /**
         * These values must match the cases in ServiceEventHandler. Code 2 has no constant here
         * and is routed to onMessage on the service side, while DownloadInfoHandler has its own
         * reply numbering in which 2 and 3 mean single and list replies.
         */
        internal const val UNREGISTER_OBSERVER = 1
        internal const val GET_DOWNLOAD_INFO = 3
        internal const val CANCEL_DOWNLOAD = 4
        internal const val PAUSE_DOWNLOAD = 5
    }

    /**
     * Every outgoing message sets this as replyTo, so the service's answers land in
     * DownloadInfoHandler on the thread that created this client.
     */
    private val messenger: Messenger = Messenger(DownloadInfoHandler(listener))
    private val serviceConnection = ServiceConnector<Messenger>(context, this)

    override fun onDisconnect(service: Messenger) {
        serviceConnection.current()?.let { sender ->
            val message = createMessage(UNREGISTER_OBSERVER)
            sendMessage(sender, message)
        }
    }

    /**
     * Runs with the raw binder once bound. REGISTER_OBSERVER is sent before GET_DOWNLOAD_INFO so
     * the observer is known to the service before the info request is handled.
     */
    override fun convert(binder: IBinder): Messenger {
        val sender = createMessenger(binder)
        val registerMessage = createMessage(REGISTER_OBSERVER)
        sendMessage(sender, registerMessage)
        val getDownloadInfoMessage = createMessage(GET_DOWNLOAD_INFO)
        sendMessage(sender, getDownloadInfoMessage)
        return sender
    }

    fun startService() {
        val serviceIntent = Intent(context, DownloadService::class.java)
        serviceConnection.bind(serviceIntent)
    }

    fun unbindService() {
        serviceConnection.unbind()
    }

    fun cancelDownload(id: Long) {
        serviceConnection.current()?.let { sender ->
            val message = createMessage(CANCEL_DOWNLOAD, id)
            sendMessage(sender, message)
        }
    }

    fun pauseDownload(id: Long) {
        serviceConnection.current()?.let { sender ->
            val message = createMessage(PAUSE_DOWNLOAD, id)
            sendMessage(sender, message)
        }
    }

    /**
     * A RemoteException, for example when the service process has died, is logged and the message
     * is lost; callers get no signal.
     */
    private fun sendMessage(messenger: Messenger, message: Message) {
        try {
            messenger.send(message)
        } catch (e: RemoteException) {
            ErrorLogger.log(e)
        }
    }

    /**
     * obj carries the download id for cancel and pause and is null otherwise; Message.obtain takes
     * a pooled Message with no target Handler.
     */
    private fun createMessage(what: Int, obj: Any? = null): Message {
        val msg = Message.obtain(null, what, obj)
        msg.replyTo = messenger
        return msg
    }

    private fun createMessenger(binder: IBinder): Messenger {
        return Messenger(binder)
    }
}
