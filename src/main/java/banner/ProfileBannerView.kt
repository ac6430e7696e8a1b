/*
 * A vertical LinearLayout that rebuilds all its children on each bindBanners call: per banner a
 * title row, a text row and a link button, each only when its fields are present. The view hides
 * itself when the list is empty, and button taps go to the listener as the banner's URL.
 */
package banner

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.dates.DateFormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ProfileBanner

/** Shows the community banners of the user's profile: title, text and an optional link button. */
class ProfileBannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var listener: ProfileBannerListener? = null

    init {
        orientation = VERTICAL
        // Hidden until a bind brings at least one banner.
        visibility = View.GONE
    }

    fun setListener(listener: ProfileBannerListener?) {
        this.listener = listener
    }

    fun bindBanners(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatterFactory, banners: List<ProfileBanner>) {
        removeAllViews()
        // 16 dp in pixels; e.g. at density 3 this is 48.
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        banners.forEach { banner ->
            banner.title?.let { addView(TextView(context).apply { text = it; setPadding(pad, pad, pad, 0); setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f) }) }
            banner.text?.let { addView(TextView(context).apply { text = it; setPadding(pad, pad / 2, pad, 0) }) }
            val url = banner.buttonUrl
            // A button needs both a non-blank title and a non-blank URL; the URL is held in a
            // local val so the click passes the checked value.
            if (!banner.buttonTitle.isNullOrBlank() && !url.isNullOrBlank()) {
                addView(Button(context).apply {
                    text = banner.buttonTitle
                    // Without a listener a tap does nothing.
                    setOnClickListener { listener?.openUrl(url) }
                })
            }
        }
        visibility = if (banners.isEmpty()) View.GONE else View.VISIBLE
    }
}
