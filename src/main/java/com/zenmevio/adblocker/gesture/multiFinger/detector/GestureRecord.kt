package com.zenmevio.adblocker.gesture.multiFinger.detector

import com.zenmevio.adblocker.gesture.multiFinger.model.GestureSignature

internal class GestureRecord {
    private val history = arrayListOf<Int>()

    /**
     * Number of fingers of the most recent swipe step
     */
    var fingerCount = 0
    private var lastDirection = 0

    fun addDirection(direction: Int) {
        lastDirection = direction
        history.add(direction)
    }

    /**
     * After reset, lastDirection is 0 and the step list is empty.
     */
    fun reset() {
        fingerCount = 0
        addDirection(0)
        history.clear()
    }

    /**
     * A match needs an equal finger count and the same direction codes in the same order and
     * length.
     */
    fun matches(item: GestureSignature): Boolean {
        return fingerCount == item.fingerCount && history == item.history
    }
}
