package imageloading

import android.graphics.drawable.Drawable
import com.bumptech.glide.RequestBuilder
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.Image

/** Starts a load of the medium square rendition of [image]. */
fun GlideRequests.loadImage(image: Image): RequestBuilder<Drawable> =
    load(OAImage.builder(image.id).mediumSquare().build())
