package app.ui

import android.graphics.drawable.Drawable
import android.widget.ImageView
import n5.ImageTarget
import o5.ImageTransition

class DrawableTarget(private val imageView: ImageView) : ImageTarget<Drawable>() {
    /**
     * Shows the drawable at once; the transition argument is ignored.
     */
    override fun onResourceReady(drawable: Drawable, transition: ImageTransition<in Drawable>?) {
        imageView.setImageDrawable(drawable)
    }
}
