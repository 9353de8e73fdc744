/*
 * Turns messages posted to this Handler into calls on a DownloadInfoListener. Code 2 carries one
 * DownloadInfo and code 3 carries a list of them; any other code is ignored. The listener is held
 * weakly, so once it has been collected, incoming messages are dropped without a callback.
 */
package com.zenmevio.adblocker.download.service.messaging

import android.os.Handler
import android.os.Message
import com.zenmevio.adblocker.download.core.model.DownloadInfo
import java.lang.ref.WeakReference

class DownloadInfoHandler(listener: DownloadInfoListener) : Handler() {

    interface DownloadInfoListener {
        fun onDownloadInfo(info: DownloadInfo)
        fun onDownloadInfoList(infos: List<DownloadInfo>)
    }

    private val listenerRef: WeakReference<DownloadInfoListener> = WeakReference(listener)

    override fun handleMessage(msg: Message) {
        listenerRef.get()?.let { listener ->
            when (msg.what) {
                // a single download info update
                2 -> {
                    listener.onDownloadInfo(msg.obj as DownloadInfo)
                }
                // the list of all download infos
                3 -> {
                    (msg.obj as? List<*>)?.let { list ->
                        val downloads = arrayListOf<DownloadInfo>()
                        // Entries that are not DownloadInfo are skipped, so the listener gets only
                        // the matching ones. An obj that is not a List produces no callback at
                        // all.
                        list.forEach { obj ->
                            (obj as? DownloadInfo)?.let {
                                downloads += it
                            }
                        }
                        listener.onDownloadInfoList(downloads)
                    }
                }
            }
        }
    }
}
