/*
 * Copies a WebBackForwardList into HistoryItem objects along with its current index, and reads
 * entries relative to that index.
 */
package com.zenmevio.adblocker.webkit

import android.webkit.WebBackForwardList

class WebHistoryList(
    private val currentIndex: Int,
    capacity: Int
) : ArrayList<HistoryItem>(capacity) {

    constructor(list: WebBackForwardList) : this(list.currentIndex, list.size) {
        for (i in 0 until list.size) {
            add(HistoryItem(list.getItemAtIndex(i)))
        }
    }

    fun getItemAt(offset: Int): HistoryItem? {
        // With currentIndex 2 in five items, offset 1 gives index 3, while offset -3 gives -1 and
        // returns null.
        val itemIndex = currentIndex + offset

        return if (itemIndex < 0 || itemIndex > lastIndex) {
            null
        } else {
            get(itemIndex)
        }
    }

    fun getCurrentIndex(): Int {
        return currentIndex
    }

    fun getNext() = getItemAt(1)

    fun getPrevious() = getItemAt(-1)
}
