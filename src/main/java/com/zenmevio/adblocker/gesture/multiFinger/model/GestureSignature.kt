package com.zenmevio.adblocker.gesture.multiFinger.model

/** A gesture to match: its finger count and its steps. */
data class GestureSignature(val fingerCount: Int, val history: List<Int>)
