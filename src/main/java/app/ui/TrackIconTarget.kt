package app.ui

import android.graphics.drawable.Drawable
import com.zendelix.sdk.objects.ooi.verbose.Track
import n5.i_2
import o5.d_2
import util.ColorUtils

/**
 * Image target to set coloured image icon to the button.
 */
class TrackIconTarget(size: Int, private val fragment: EditTrackModuleFragment, private val track: Track) : i_2<Drawable>(size, size) {

    /**
     * Tints the icon with the track category's icon color, which is null when the category or icon
     * is absent.
     */
    override fun i(resource: Drawable, transition: d_2<in Drawable>?) {
        fragment.selectionButton?.setIcon(resource, ColorUtils.parseColor(track.category?.icon?.color))
    }

}
