package wg

import androidx.fragment.app.Fragment
import app.detail.DetailActionDialog

/** Shows the help dialog of a detail action, once per key. */
fun Fragment.showDialog(request: DetailActionDialog.Request) {
    val tag = "detail_action_dialog_${request.key}"
    if (isAdded && childFragmentManager.findFragmentByTag(tag) == null)
        DetailActionDialog.newInstance(request).show(childFragmentManager, tag)
}
