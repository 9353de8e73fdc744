/*
 * A coordinator layout that tells one listener whether the soft keyboard is shown, checked before
 * each measure. Its context is cast to Activity, so it must be inflated with an Activity context
 * or the cast throws.
 */
package com.zenmevio.adblocker

import android.app.Activity
import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import com.zenmevio.adblocker.utils.KeyboardUtils

class RootLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : CoordinatorLayout(context, attrs, defStyle) {

    private var onImeShownListener: ((Boolean) -> Unit)? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Report whether the soft keyboard is shown on every measure pass
        onImeShownListener?.invoke(KeyboardUtils.isKeyboardShown(context as Activity))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setOnImeShownListener(l: (Boolean) -> Unit) {
        // Replaces any listener set earlier.
        onImeShownListener = l
    }
}
