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

    /**
     * Held weakly; after the listener is collected every message is ignored, and unknown codes are
     * ignored too.
     */
    private val listenerRef: WeakReference<ServiceEventListener> = WeakReference(listener)

    override fun handleMessage(msg: Message) {
        listenerRef.get()?.let { listener ->
            when (msg.what) {
                // register observer
                0 -> {
                    // replyTo identifies the observer, so unregister only matches when the client
                    // sends the same Messenger it registered with.
                    listener.onRegisterObserver(msg.replyTo)
                }
                // unregister observer
                1 -> {
                    listener.onUnregisterObserver(msg.replyTo)
                }
                // Code 2 is not decoded here; the whole Message is handed over unchanged.
                2 -> {
                    listener.onMessage(msg)
                }
                // get download info
                3 -> {
                    listener.onGetDownloadInfo(msg.replyTo)
                }
                // cancel download
                4 -> {
                    // obj must be a boxed Long id; anything else, including null, throws
                    // ClassCastException.
                    listener.onCancelDownload(msg.obj as Long)
                }
                // pause download
                5 -> {
                    listener.onPauseDownload(msg.obj as Long)
                }
            }
        }
    }
}
