/*
 * Copies URL and title out of a WebHistoryItem; both may be null.
 */
package com.zenmevio.adblocker.webkit

import android.webkit.WebHistoryItem

/** A copy of one back-forward entry. */
class HistoryItem(item: WebHistoryItem) {
    val url: String? = item.url
    val title: String? = item.title
}
