package navigation

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import app.navigation.FragmentUtils
import app.ui.WebPageFragment
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.showcase.framework.BaseFragment
import login.LoginSource

/** Opens directions from the user's position to [point] (labelled [title] if given). */
fun navigateToPoint(navigator: BaseFragment.Navigator, point: ApiLocation?, title: String?) {
    point ?: return
    val url = Uri.parse("https://www.openstreetmap.org/directions").buildUpon()
        .appendQueryParameter("route", ";${point.latitude},${point.longitude}")
        .apply { title?.let { appendQueryParameter("to_name", it) } }
        .build().toString()
    navigator.open(WebPageFragment.newInstance(url), null)
}

/** Offers the installed navigation apps for a route to [point]. */
fun showNavigationActions(fragment: Fragment, title: String?, point: ApiLocation?) {
    point ?: return
    val label = title?.let { "(${Uri.encode(it)})" } ?: ""
    val uri = Uri.parse("geo:${point.latitude},${point.longitude}?q=${point.latitude},${point.longitude}$label")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    if (intent.resolveActivity(fragment.requireContext().packageManager) != null)
        fragment.startActivity(Intent.createChooser(intent, title))
}

/** The action needs an account: the login screen is opened. */
fun showLoginRequired(fragment: Fragment) {
    FragmentUtils.openLoginScreen(fragment, false, LoginSource.COMMUNITY)
}
