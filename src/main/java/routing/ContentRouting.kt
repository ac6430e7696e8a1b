package routing

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.snippet.ContentListFragment
import app.snippet.SnippetListFragment
import app.ui.MapSearchFragment
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment

/** Closes the dialogs [fragment] shows. */
fun dismissDialog(fragment: Fragment) {
    fragment.childFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismissAllowingStateLoss() }
}

/** Opens the whole list behind a content preview. */
fun openContent(fragment: BaseFragment, content: ContentListFragment) {
    val list = content.childFragmentManager.fragments.filterIsInstance<SnippetListFragment>().firstOrNull() ?: return
    fragment.navigator().open(MapSearchFragment.newInstance(null, SnippetListFragment.configFromBundle(list.arguments)), null)
}

/** Lets the user share [user]'s profile as text, e.g. their name, through another app. */
fun shareContent(fragment: Fragment, user: User, texts: List<String?>) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, texts.filterNotNull().joinToString("\n"))
    fragment.startActivity(Intent.createChooser(send, texts.firstOrNull { it != null }))
}

/** Starts a report of the content with [id] as an e-mail draft in the user's mail app. */
fun reportContent(fragment: Fragment, id: String) {
    val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_SUBJECT, "Report of content $id")
        .putExtra(Intent.EXTRA_TEXT, "Content id: $id\n")
    if (mail.resolveActivity(fragment.requireContext().packageManager) != null) fragment.startActivity(mail)
}
