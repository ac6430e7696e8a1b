package app.ui

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.SimpleTarget as ImageTarget
import com.bumptech.glide.request.transition.Transition as ImageTransition

class DrawableTarget(private val imageView: ImageView) : ImageTarget<Drawable>() {
    /**
     * Shows the drawable at once; the transition argument is ignored.
     */
    override fun onResourceReady(drawable: Drawable, transition: ImageTransition<in Drawable>?) {
        imageView.setImageDrawable(drawable)
    }
}
