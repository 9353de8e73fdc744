/*
 * When invoked, passes the history provider's recent(3000) result to a WebView value callback.
 */
package com.zenmevio.adblocker.browser

import android.webkit.ValueCallback
import com.zenmevio.adblocker.history.HistoryProvider

class HistoryValueDeliverer(private val history: HistoryProvider, private val callback: ValueCallback<Any?>) :
    Function0<Unit> {
    override operator fun invoke() {
        callback.onReceiveValue(history.recent(3000))
    }
}
