/*
 * Lets Glide load OAImage models. The first with() call appends a model loader to Glide's
 * registry, which turns an OAImage into its URL and passes it to Glide's URL loader, and every
 * with() then returns the usual request manager. A volatile flag and a lock keep the loader from
 * being appended more than once.
 */
package com.zendelix.sdk

import android.content.Context
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader
import java.io.InputStream

/** Glide with the SDK's models: an OAImage loads from the image URL it names. */
object OAGlide {

    @Volatile private var registered = false

    @JvmStatic
    fun with(fragment: Fragment): GlideRequests = register(fragment.requireContext()).let { Glide.with(fragment) }

    @JvmStatic
    fun with(context: Context): GlideRequests = register(context).let { Glide.with(context) }

    private fun register(context: Context) {
        if (registered) return
        synchronized(this) {
            // Checked again under the lock so two threads arriving together append the loader only
            // once.
            if (registered) return
            Glide.get(context).registry.append(OAImage::class.java, InputStream::class.java, object : ModelLoaderFactory<OAImage, InputStream> {
                override fun build(factory: MultiModelLoaderFactory): ModelLoader<OAImage, InputStream> =
                    object : BaseGlideUrlLoader<OAImage>(factory.build(GlideUrl::class.java, InputStream::class.java)) {
                        // The URL is computed for each load with the context captured at
                        // registration; width and height are ignored.
                        override fun getUrl(model: OAImage, width: Int, height: Int, options: Options): String = model.url(context)
                        // Images without an id are left to Glide's other loaders.
                        override fun handles(model: OAImage): Boolean = model.id != null
                    }

                override fun teardown() {}
            })
            // The flag is set only after the append, so no caller skips registration before the
            // loader is in place.
            registered = true
        }
    }
}
