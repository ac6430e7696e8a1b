/*
 * Holds a view and an initially empty private set of observers.
 */
package app.media

import android.view.View

class ViewTracker(private val targetView: View) {

    private val observers = mutableSetOf<Any>()

}
