/*
 * Adds an image-over-title layout to the container once, at construction, and each call to show
 * refills those two views from a content snippet. The mode only decides whether the image load may
 * use the disk cache.
 */
package presenter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/** Shows a content's title and image in [container]; [mode] says whether cached images may be used. */
class ContentPresenter(private val context: Context, container: ViewGroup, private val mode: Mode = Mode.CACHED) {

    enum class Mode { CACHED, REMOTE_ONLY }

    /**
     * adjustViewBounds lets the image keep its aspect ratio when it is resized.
     */
    private val image = ImageView(context).apply { adjustViewBounds = true }
    private val title = TextView(context)

    init {
        container.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(image)
            addView(title)
        })
    }

    /** Shows [content], or clears the views for null. */
    fun show(content: OoiSnippet?) {
        title.text = content?.title
        val imageId = content?.primaryImage?.id
        // Covers both a null content and one without a primary image; the image is cleared so an
        // earlier content's picture does not stay beside the new title.
        if (imageId == null) {
            image.setImageDrawable(null)
            return
        }
        // REMOTE_ONLY turns disk caching off for this request (NONE), so the image is fetched
        // again; CACHED leaves the choice to Glide (AUTOMATIC).
        OAGlide.with(context).load(OAImage.builder(imageId).build())
            .diskCacheStrategy(if (mode == Mode.REMOTE_ONLY) DiskCacheStrategy.NONE else DiskCacheStrategy.AUTOMATIC)
            .into(image)
    }
}
