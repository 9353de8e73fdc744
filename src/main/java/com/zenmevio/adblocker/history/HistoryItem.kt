/*
 * Holds one history entry's URL, title and timestamp, defaulting to null or zero.
 */
package com.zenmevio.adblocker.history

class HistoryItem(
    private val id: Long = 0,
    val url: String? = null,
    val title: String? = null,

    val timestamp: Long = 0
)
