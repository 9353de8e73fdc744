package com.zenmevio.adblocker.gesture.multiFinger.detector

import com.zenmevio.adblocker.gesture.multiFinger.model.GestureSignature

internal class GestureRecord {
    private val history = arrayListOf<Int>()

    /**
     * Number of fingers of the most recent swipe step
     */
    var direction = 0
    private var lastPointerCount = 0

    fun addPointerCount(count: Int) {
        lastPointerCount = count
        history.add(count)
    }

    /**
     * After reset, lastPointerCount is 0 and the step list is empty.
     */
    fun reset() {
        direction = 0
        addPointerCount(0)
        history.clear()
    }

    /**
     * A match needs an equal finger count and the same direction codes in the same order and
     * length.
     */
    fun matches(item: GestureSignature): Boolean {
        return direction == item.direction && history == item.history
    }
}
