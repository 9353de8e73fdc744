/*
 * Turns a stream of touch events into a GestureRecord of swipe directions and finger counts, and
 * reports it to a GestureListener. Each down or pointer-down clears the record and restarts
 * SwipeTracker's start points. Moves past the touch slop are classified by SwipeTracker, and a
 * direction is appended only when it differs from the previous one. Any up ends tracking and hands
 * the record to onGestureComplete if tracking was active, then always calls cancel, so
 * onGestureCancel also follows every up.
 */
package com.zenmevio.adblocker.gesture.multiFinger.detector

import android.content.Context
import android.view.MotionEvent

internal class MultiFingerGestureDetector(
    context: Context,
    private val listener: GestureListener
) {
    private val tracker = SwipeTracker(context)
    private val history = GestureRecord()
    /**
     * Last non-zero direction seen, so a swipe held in one direction adds a single step; for
     * example up, up, left records [up, left].
     */
    private var lastDirection = 0
    private var tracking = false

    val isTracking: Boolean
        get() = tracking

    var dispatchMoves = false

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> startGesture(event)

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> cancel()

            MotionEvent.ACTION_MOVE -> handleMove(event)

            MotionEvent.ACTION_POINTER_DOWN -> startGesture(event)

            MotionEvent.ACTION_POINTER_UP -> {
                val gestureComplete = finishGesture()
                cancel()
                return gestureComplete
            }

            MotionEvent.ACTION_UP -> {
                val gestureComplete = finishGesture()
                cancel()
                return gestureComplete
            }
        }

        return false
    }

    private fun finishGesture(): Boolean {
        if (tracking) {
            tracking = false
            // The listener's answer becomes the return value of onTouchEvent for this up event.
            return listener.onGestureComplete(history)
        }

        return false
    }

    private fun handleMove(event: MotionEvent) {
        if (tracker.pointerCount < 1) {
            return
        }

        if (tracker.hasMoved(event)) {
            val swipeResult = tracker.computeSwipe(event)
            if (swipeResult.direction != 0) {
                if (lastDirection != swipeResult.direction) {
                    history.fingerCount = swipeResult.pointerCount
                    history.addDirection(swipeResult.direction)

                    if (dispatchMoves) {
                        listener.onGestureMove(history)
                    }
                }
                lastDirection = swipeResult.direction
            }

            // The start points are re-anchored after every move past the slop, even when the
            // direction was 0, so the next classification measures only movement since this event.
            tracker.reset()
            tracker.startTracking(event)
        }
    }

    private fun startGesture(event: MotionEvent) {
        tracking = true
        history.reset()
        lastDirection = 0
        tracker.startTracking(event)
    }

    fun cancel() {
        tracking = false
        tracker.reset()
        listener.onGestureCancel()
    }

    fun setTouchSlop(slop: Int) {
        tracker.touchSlop = slop
    }

    interface GestureListener {
        fun onGestureComplete(gesture: GestureRecord): Boolean
        fun onGestureMove(gesture: GestureRecord)
        fun onGestureCancel()
    }
}
