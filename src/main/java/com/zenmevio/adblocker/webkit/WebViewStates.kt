/*
 * Wraps a Bundle of saved web view state; instances come only from fromBundle.
 */
package com.zenmevio.adblocker.webkit

import android.os.Bundle

/** A tab's saved web view state, empty for a tab that has none yet. */
class WebViewStates private constructor(val bundle: Bundle) {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = WebViewStates(bundle)
    }
}
