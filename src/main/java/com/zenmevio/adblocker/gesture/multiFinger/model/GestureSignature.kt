package com.zenmevio.adblocker.gesture.multiFinger.model

/** A gesture to match: its finger count (direction, as GestureRecord names it) and its steps. */
data class GestureSignature(val direction: Int, val history: List<Int>)
