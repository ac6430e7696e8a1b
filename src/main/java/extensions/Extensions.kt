package extensions

import android.location.Location
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.navigation.FragmentUtils
import com.zendelix.sdk.objects.ApiLocation

/** The direct child views, in order. */
val ViewGroup.children: Sequence<View>
    get() = (0 until childCount).asSequence().map { getChildAt(it) }

/** True while the fragment is added and may update its UI. */
fun Fragment.isActive(): Boolean = FragmentUtils.isActive(this)

/** The fix as SDK coordinates. */
fun Location.toCoordinates(): ApiLocation = ApiLocation.builder().latitude(latitude).longitude(longitude).build()
