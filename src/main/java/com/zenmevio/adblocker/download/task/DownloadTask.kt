/*
 * Declares a download job and the callbacks it emits. A caller sets a Listener, calls download(),
 * and may stop the job with pause, cancel or abort; what the Boolean result means is left to
 * implementations.
 */
package com.zenmevio.adblocker.download.task

import com.zenmevio.adblocker.download.core.model.DownloadInfo

/** A download that runs on the calling thread and reports through its listener. */
interface DownloadTask {
    interface Listener {
        fun onStart(info: DownloadInfo)
        fun onProgress(info: DownloadInfo, downloaded: Long)
        fun onComplete(info: DownloadInfo)
        fun onCancel(info: DownloadInfo)
        fun onError(info: DownloadInfo, message: String?)
    }

    fun setListener(listener: Listener?)
    fun download(): Boolean
    fun pause()
    fun cancel()
    fun abort()
}
