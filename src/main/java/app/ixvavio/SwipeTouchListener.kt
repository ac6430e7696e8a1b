/*
 * Turns touch events on a view into swipe callbacks. onTouch passes each event to a
 * GestureDetector. Its listener sorts a fling by its larger axis and calls one of four open
 * methods, each of which does nothing unless a subclass overrides it.
 */
package app.ixvavio

import android.content.Context
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import kotlin.math.abs

/**
 * OnTouchListener that detects swipe gestures.
 * Subclasses can override onSwipeUp(), onSwipeDown(),
 * onSwipeLeft() and onSwipeRight().
 */
open class SwipeTouchListener(context: Context) : OnTouchListener {

    private val gestureDetector: GestureDetector = GestureDetector(context, SwipeGestureListener())

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // A null event throws here instead of being passed on.
        return gestureDetector.onTouchEvent(event!!)
    }

    private inner class SwipeGestureListener : SimpleOnGestureListener() {
        /**
         * Both limits are in raw pixels, and pixels per second for velocity; neither is scaled by
         * screen density.
         */
        private val SWIPE_THRESHOLD = 100
        private val SWIPE_VELOCITY_THRESHOLD = 100

        /**
         * Returning true for the down event makes the detector report the gesture as handled, so
         * the view keeps receiving the later events a fling is built from.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var result = false
            try {
                // A null start event throws at e1!!; the catch below prints it and no swipe is
                // reported.
                val diffY = e2.y - e1!!.y
                val diffX = e2.x - e1.x
                // A tie goes to the vertical branch; for example diffX 150, diffY -40 and
                // velocityX 300 is a right swipe.
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) onSwipeRight() else onSwipeLeft()
                    }
                } else {
                    if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        // Screen y grows downward, so a negative diffY, such as -120 with
                        // velocityY -200, is an upward swipe.
                        if (diffY > 0) onSwipeDown() else onSwipeUp()
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return result
        }
    }

    open fun onSwipeRight() {}
    open fun onSwipeLeft() {}
    open fun onSwipeUp() {}
    open fun onSwipeDown() {}
}
