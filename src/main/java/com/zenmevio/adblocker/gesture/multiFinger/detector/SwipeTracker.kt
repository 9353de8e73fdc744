/*
 * Measures how far up to five pointers have travelled from their start positions and classifies
 * that travel as one of four directions. startTracking records the start points and the pointer
 * count, and hasMoved compares later positions against touchSlop. computeSwipe fills the
 * per-pointer deltas and passes them to detectDirection. reset zeroes the pointer count, so
 * hasMoved returns false and no deltas are computed until the next startTracking. The delta and
 * start arrays are shared state and hold meaningful values only at indexes below pointerCount.
 */
package com.zenmevio.adblocker.gesture.multiFinger.detector

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import com.zenmevio.adblocker.settings.prefs.AppData
import com.zenmevio.adblocker.utils.ClipboardUtils
import kotlin.math.abs

internal class SwipeTracker(
    context: Context
) {
    /**
     * Per-pointer travel since startTracking, filled by computeSwipe and read by detectDirection.
     */
    private val deltaX = DoubleArray(MAX_POINTERS)
    private val deltaY = DoubleArray(MAX_POINTERS)
    private val startX = DoubleArray(MAX_POINTERS)
    private val startY = DoubleArray(MAX_POINTERS)
    var pointerCount = 0
        private set

    /**
     * Touch movement of a pointer must be at least this distance in either X or Y direction
     * before the pointers are considered to have moved.
     */
    var touchSlop =
        ClipboardUtils.dpToPx(context, AppData.multi_finger_gesture_sensitivity.get())
    /**
     * Uptime in milliseconds at the last startTracking, used for SwipeResult.duration.
     */
    private var startTime = 0L

    fun computeSwipe(event: MotionEvent): SwipeResult {
        val pointers = pointerCount
        for (i in 0 until pointers) {
            // Pointers are matched by index, so each delta assumes the event lists its pointers in
            // the same order as when tracking started.
            deltaX[i] = event.getX(i) - startX[i]
            deltaY[i] = event.getY(i) - startY[i]
        }

        return SwipeResult().apply {
            direction = detectDirection()
            duration = SystemClock.uptimeMillis() - startTime
            this.pointerCount = this@SwipeTracker.pointerCount
        }
    }

    /**
     * Returns 1 up, 2 down, 3 left or 4 right when every tracked pointer moved along that axis
     * more than twice as far as across it, testing in that order, and 0 otherwise. For example a
     * delta of (10, -30) gives up because 30 > 20, while (20, -30) gives 0 because 30 < 40. Screen
     * Y grows downward, so a negative deltaY means up. Pointer counts other than one to four
     * always give 0.
     */
    private fun detectDirection(): Int {
        val pointers = pointerCount

        if (pointers == 1) {
            if (-deltaY[0] > abs(deltaX[0]) * 2.0)
                return 1 // up
            else if (deltaY[0] > abs(deltaX[0]) * 2.0)
                return 2 // down
            else if (-deltaX[0] > abs(deltaY[0]) * 2.0)
                return 3 // left
            else if (deltaX[0] > abs(deltaY[0]) * 2.0)
                return 4 // right
        } else if (pointers == 2) {
            // With several pointers, all of them must pass the same test, so fingers moving in
            // different directions give 0.
            if (-deltaY[0] > abs(deltaX[0]) * 2.0 &&
                -deltaY[1] > abs(deltaX[1]) * 2.0
            ) {
                return 1 // up
            } else if (
                deltaY[0] > abs(deltaX[0]) * 2.0 &&
                deltaY[1] > abs(deltaX[1]) * 2.0
            ) {
                return 2 // down
            } else if (
                -deltaX[0] > abs(deltaY[0]) * 2.0 &&
                -deltaX[1] > abs(deltaY[1]) * 2.0
            ) {
                return 3 // left
            } else if (
                deltaX[0] > abs(deltaY[0]) * 2.0 &&
                deltaX[1] > abs(deltaY[1]) * 2.0
            ) {
                return 4 // right
            }
        } else if (pointers == 3) {
            if (-deltaY[0] > abs(deltaX[0]) * 2.0 &&
                -deltaY[1] > abs(deltaX[1]) * 2.0 &&
                -deltaY[2] > abs(deltaX[2]) * 2.0
            ) {
                return 1 // up
            } else if (
                deltaY[0] > abs(deltaX[0]) * 2.0 &&
                deltaY[1] > abs(deltaX[1]) * 2.0 &&
                deltaY[2] > abs(deltaX[2]) * 2.0
            ) {
                return 2 // down
            } else if (
                -deltaX[0] > abs(deltaY[0]) * 2.0 &&
                -deltaX[1] > abs(deltaY[1]) * 2.0 &&
                -deltaX[2] > abs(deltaY[2]) * 2.0
            ) {
                return 3 // left
            } else if (
                deltaX[0] > abs(deltaY[0]) * 2.0 &&
                deltaX[1] > abs(deltaY[1]) * 2.0 &&
                deltaX[2] > abs(deltaY[2]) * 2.0
            ) {
                return 4 // right
            }
        } else if (pointers == 4) {
            if (-deltaY[0] > abs(deltaX[0]) * 2.0 &&
                -deltaY[1] > abs(deltaX[1]) * 2.0 &&
                -deltaY[2] > abs(deltaX[2]) * 2.0 &&
                -deltaY[3] > abs(deltaX[3]) * 2.0
            ) {
                return 1 // up
            } else if (
                deltaY[0] > abs(deltaX[0]) * 2.0 &&
                deltaY[1] > abs(deltaX[1]) * 2.0 &&
                deltaY[2] > abs(deltaX[2]) * 2.0 &&
                deltaY[3] > abs(deltaX[3]) * 2.0
            ) {
                return 2 // down
            } else if (
                -deltaX[0] > abs(deltaY[0]) * 2.0 &&
                -deltaX[1] > abs(deltaY[1]) * 2.0 &&
                -deltaX[2] > abs(deltaY[2]) * 2.0 &&
                -deltaX[3] > abs(deltaY[3]) * 2.0
            ) {
                return 3 // left
            } else if (
                deltaX[0] > abs(deltaY[0]) * 2.0 &&
                deltaX[1] > abs(deltaY[1]) * 2.0 &&
                deltaX[2] > abs(deltaY[2]) * 2.0 &&
                deltaX[3] > abs(deltaY[3]) * 2.0
            ) {
                return 4 // right
            }
        }

        return 0
    }

    fun hasMoved(event: MotionEvent): Boolean {
        val pointers = pointerCount
        for (i in 0 until pointers) {
            // Either axis reaching the slop on any single tracked pointer counts as movement. When
            // pointerCount is 0 the loop is skipped and the result is false.
            if (abs(event.getX(i) - startX[i]) >= touchSlop ||
                abs(event.getY(i) - startY[i]) >= touchSlop
            ) {
                return true
            }
        }
        return false
    }

    fun startTracking(event: MotionEvent) {
        var pointers = event.pointerCount
        // Pointers beyond MAX_POINTERS are ignored, which keeps the indexes within the fixed-size
        // arrays.
        if (pointers > MAX_POINTERS) {
            pointers = MAX_POINTERS
        }

        for (i in 0 until pointers) {
            startX[i] = event.getX(i).toDouble()
            startY[i] = event.getY(i).toDouble()
        }
        pointerCount = pointers
        startTime = SystemClock.uptimeMillis()
    }

    fun reset() {
        pointerCount = 0
    }

    /**
     * Holds one classification: the direction code from detectDirection, the milliseconds since
     * startTracking, and the pointer count used.
     */
    class SwipeResult {
        var direction = 0
        var duration = 0L
        var pointerCount = 0
    }

    private companion object {
        private const val MAX_POINTERS = 5
    }
}
