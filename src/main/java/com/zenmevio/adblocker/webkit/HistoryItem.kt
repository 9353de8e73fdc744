package com.zenmevio.adblocker.webkit

import android.graphics.Bitmap
import android.webkit.WebHistoryItem

/** A copy of one back-forward entry. */
class HistoryItem(item: WebHistoryItem) {
    val url: String? = item.url
    val originalUrl: String? = item.originalUrl
    val title: String? = item.title
    val favicon: Bitmap? = item.favicon
}
