/*
 * Leaves Glide's default handling in place for both failed and finished loads, because each
 * callback returns false and so does not mark the event as consumed.
 */
package app.ui

import android.graphics.drawable.Drawable

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class DefaultImageRequestListener : RequestListener<Drawable> {

    /**
     * Returning false lets Glide go on with its usual failure handling for the target.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        return false
    }
}
