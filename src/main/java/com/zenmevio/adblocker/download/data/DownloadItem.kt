package com.zenmevio.adblocker.download.data

/** A download of an earlier version's list, for DownloadDatabase.insertAll. */
class DownloadItem(val url: String, val root: String, val name: String, val startTime: Long, val state: Int)
