package linkedpage

import app.ui.WebViewModuleFragment

/** A web page opened from a link (e.g. a subscription page); closing it triggers a data sync. */
class LinkedPageFragment : WebViewModuleFragment() {
    companion object {
        @JvmStatic
        fun newInstance(url: String): LinkedPageFragment = LinkedPageFragment().apply {
            arguments = WebViewModuleFragment.create(url, null, triggerSyncOnClose = true, showCloseMenu = true).arguments
        }
    }
}
