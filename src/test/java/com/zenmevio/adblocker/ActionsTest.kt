/*
 * Drives the browser with clicks and synthetic touch events: toolbar buttons are found by their
 * labels, swipes are fed to the activity or straight to SwipeTracker, and GestureRecord is checked
 * against signatures.
 */
package com.zenmevio.adblocker

import android.os.SystemClock
import android.view.MotionEvent
import com.zenmevio.adblocker.gesture.multiFinger.detector.GestureRecord
import com.zenmevio.adblocker.gesture.multiFinger.detector.SwipeTracker
import com.zenmevio.adblocker.gesture.multiFinger.model.GestureSignature
import com.zenmevio.adblocker.settings.activity.MainSettingsActivity
import com.zenmevio.adblocker.utils.view.icon.ActionMenuView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Toolbar buttons, multi-finger swipes. */
class ActionsTest : AppTest() {
    private fun event(action: Int, vararg points: Pair<Float, Float>): MotionEvent {
        // Pointer ids run 0..n-1 in argument order, so the same finger keeps its id across the
        // events of one gesture.
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        val now = SystemClock.uptimeMillis()
        return MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun toolbarButtonsRunTheirActionsAndTwoFingerLeftSwipeGoesBack() {
        val activity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        val toolbar = activity.findViewById<ActionMenuView>(R.id.toolbar)
        // Looks a toolbar child up by its content description; first throws if no button has that
        // label.
        fun button(label: String) = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it.contentDescription == label }
        button("New").performClick()
        // The browser starts with one tab, so New makes two.
        assertEquals(2, activity.tabManager.tabCount)
        button("Settings").performClick()
        assertEquals(MainSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val webView = activity.tabManager.currentTab.webView
        // Two history entries give the view a page to go back to.
        shadowOf(webView).pushEntryToHistory("https://first.example/")
        shadowOf(webView).pushEntryToHistory("https://second.example/")
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 400f to 300f))
        // The pointer index sits in the bits from 8 up, so this is the second finger, index 1,
        // going down.
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), 400f to 300f, 400f to 400f))
        // Both fingers move 300 px left and 10 px down, a horizontal swipe to the left.
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100f to 310f, 100f to 410f))
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl 8), 100f to 310f, 100f to 410f))
        // Exactly one back step for the whole gesture.
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun swipeDirectionsNeedTwiceTheCrossMovementAndAgreementOfAllFingers() {
        val tracker = SwipeTracker(Robolectric.buildActivity(BrowserActivity::class.java).get())
        fun swipe(from: List<Pair<Float, Float>>, to: List<Pair<Float, Float>>): Int {
            tracker.startTracking(event(MotionEvent.ACTION_DOWN, *from.toTypedArray()))
            return tracker.computeSwipe(event(MotionEvent.ACTION_MOVE, *to.toTypedArray())).direction
        }
        // From (0,100) to (10,70): 30 up against 10 across, at least twice as much, gives
        // direction 1.
        assertEquals(1, swipe(listOf(0f to 100f), listOf(10f to 70f)))
        // 15 up against 10 across is under twice, so no direction.
        assertEquals(0, swipe(listOf(0f to 100f), listOf(10f to 85f)))
        assertEquals(4, swipe(listOf(0f to 0f, 0f to 50f), listOf(90f to 5f, 90f to 55f)))
        assertEquals(0, swipe(listOf(0f to 0f, 0f to 50f), listOf(90f to 5f, -90f to 55f)))
        val five = List(5) { 0f to it * 10f }
        // Five fingers moving together 100 px down still give 0.
        assertEquals(0, swipe(five, five.map { it.first to it.second + 100f }))
        tracker.touchSlop = 40
        tracker.startTracking(event(MotionEvent.ACTION_DOWN, 0f to 0f))
        // With slop 40, a 39 px move stays put and a 40 px one counts, on either axis.
        assertFalse(tracker.hasMoved(event(MotionEvent.ACTION_MOVE, 39f to 0f)))
        assertTrue(tracker.hasMoved(event(MotionEvent.ACTION_MOVE, 0f to 40f)))
    }

    @Test
    fun gestureRecordMatchesFingerCountAndStepsInOrder() {
        val record = GestureRecord()
        record.fingerCount = 2
        record.addDirection(3)
        record.addDirection(1)
        // Same finger count and steps in the same order match; reversed steps or another count do
        // not.
        assertTrue(record.matches(GestureSignature(2, listOf(3, 1))))
        assertFalse(record.matches(GestureSignature(2, listOf(1, 3))))
        assertFalse(record.matches(GestureSignature(3, listOf(3, 1))))
        record.reset()
        assertTrue(record.matches(GestureSignature(0, emptyList())))
    }
}
