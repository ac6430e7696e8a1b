package app.ui

import app.detail.OoiDetailFragment
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** Opens content by its id, e.g. from links in notifications and profiles. */
object OoiLinks {
    /** The detail screen of the object [id] of [type]. */
    @JvmStatic
    fun create(id: String, type: OoiType): OoiDetailFragment = OoiDetailFragment.newInstance(id, null).apply {
        requireArguments().putString("ooi_type", type.name)
    }
}
