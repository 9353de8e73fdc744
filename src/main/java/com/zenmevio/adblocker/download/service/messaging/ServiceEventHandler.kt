/*
 * Service-side counterpart of DownloadServiceClient that decodes incoming request codes and
 * forwards them to a weakly held ServiceEventListener. Register, unregister and info requests pass
 * the sender's replyTo Messenger so the listener can answer it. Cancel and pause pass the download
 * id taken from obj. Messages are dropped once the listener has been collected, and unknown codes
 * are ignored.
 */
package com.zenmevio.adblocker.download.service.messaging

import android.os.Handler
import android.os.Message
import android.os.Messenger
import java.lang.ref.WeakReference

class ServiceEventHandler(listener: ServiceEventListener) : Handler() {
    interface ServiceEventListener {
        fun onRegisterObserver(messenger: Messenger)
        fun onUnregisterObserver(messenger: Messenger)
        fun onMessage(message: Message)
        fun onGetDownloadInfo(messenger: Messenger)
        fun onCancelDownload(id: Long)
        fun onPauseDownload(id: Long)
    }

    private val listenerRef: WeakReference<ServiceEventListener> = WeakReference(listener)

    override fun handleMessage(msg: Message) {
        listenerRef.get()?.let { listener ->
            when (msg.what) {
                DownloadServiceClient.REGISTER_OBSERVER -> {
                    listener.onRegisterObserver(msg.replyTo)
                }
                DownloadServiceClient.UNREGISTER_OBSERVER -> {
                    listener.onUnregisterObserver(msg.replyTo)
                }
                // Code 2 has no named constant; the whole Message is handed over unchanged.
                2 -> {
                    listener.onMessage(msg)
                }
                DownloadServiceClient.GET_DOWNLOAD_INFO -> {
                    listener.onGetDownloadInfo(msg.replyTo)
                }
                DownloadServiceClient.CANCEL_DOWNLOAD -> {
                    // obj must be a boxed Long, as createMessage(CANCEL_DOWNLOAD, id) sends;
                    // anything else throws ClassCastException here.
                    listener.onCancelDownload(msg.obj as Long)
                }
                DownloadServiceClient.PAUSE_DOWNLOAD -> {
                    listener.onPauseDownload(msg.obj as Long)
                }
            }
        }
    }
}
