/*
 * Glide target that, once the drawable loads, passes it to the fragment's selection button
 * together with the colour parsed from the track category's icon colour.
 */
package app.ui

import android.graphics.drawable.Drawable
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import app.common.ColorUtils

/**
 * Image target to set coloured image icon to the button.
 */
class TrackIconTarget(size: Int, private val fragment: EditTrackModuleFragment, private val track: Track) : SimpleTarget<Drawable>(size, size) {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        // The safe calls make this do nothing when the fragment has no selection button.
        fragment.selectionButton?.setIcon(resource, ColorUtils.parseColor(track.category?.icon?.color))
    }

}
