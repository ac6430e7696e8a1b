/*
 * Glide target that puts the loaded drawable into the given ImageView once it is ready, ignoring
 * the transition argument.
 */
package app.ui

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class DrawableTarget(private val imageView: ImageView) : SimpleTarget<Drawable>() {
    override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
        imageView.setImageDrawable(drawable)
    }
}
