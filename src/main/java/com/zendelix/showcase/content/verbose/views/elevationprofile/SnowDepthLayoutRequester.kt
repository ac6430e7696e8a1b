/*
 * Forwards run() directly to the view's requestLayout, doing nothing else.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

internal class SnowDepthLayoutRequester(
        private val view: ElevationProfileView
) {
    fun run() {
        view.requestLayout()
    }
}
