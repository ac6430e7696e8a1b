package app.ui

import android.os.Bundle

/** A web page module; without a URL it shows the partner page of the app (string partner_link__url). */
class WebPageFragment : WebViewModuleFragment() {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun newInstance(url: String? = null): WebPageFragment = WebPageFragment().apply {
            arguments = Bundle().apply { putString("url", url) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (arguments?.getString("url") == null) {
            val ctx = requireContext()
            val id = ctx.resources.getIdentifier("partner_link__url", "string", ctx.packageName)
            if (id != 0) requireArguments().putString("url", ctx.getString(id))
        }
        super.onCreate(savedInstanceState)
    }
}
