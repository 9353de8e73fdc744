/*
 * DownloadListActivity forwards both of these actions by download id to its service client.
 */
package com.zenmevio.adblocker.download.ui

/** The screen that holds the download list and passes its row actions to the service. */
interface DownloadListHost {
    fun pauseDownload(id: Long)
    fun cancelDownload(id: Long)
}
