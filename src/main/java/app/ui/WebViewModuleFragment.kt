/*
 * Shows a web page inside a fragment. The url comes from saved state or arguments, and setupViews
 * configures the WebView, its chrome client and a WebClient before loading it. For each
 * navigation, the WebClient decides whether a link is handled outside the page (mail, dismiss, app
 * or store links), loaded in place during the first load, or opened as a nested
 * WebViewModuleFragment under a "web_view_prefix" tag that closeWebViewStack later pops as a
 * group. An empty overlay view records on every touch whether the page had already finished, which
 * separates tapped links from load-time redirects. Requests with an apiCacheKey for a known portal
 * page are answered from synced content, and removing the fragment can request a user-profile
 * sync.
 */
package app.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.annotation.CallSuper
import androidx.appcompat.widget.Toolbar
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.BaseModuleFragment
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets
import app.binding.ViewBinder
import host.ExternalLinkHost
import helper.ActivityLauncher
import helpers.LogUtils
import validation.TextValidator

/**
 * Fragment showing a web page in a web view. Links can be opened in nested web views.
 */
open class WebViewModuleFragment : BaseModuleFragment() {

    /**
     * Read-only from outside; setupViews assigns it, and setTitleIfEmpty and onSaveInstanceState
     * read it.
     */
    var toolbar: Toolbar? = null
        private set
    private var progressBar: ProgressBar? = null
    /**
     * Null before setupViews and after onDestroyView, so every use goes through a safe call.
     */
    var webView: WebView? = null
        private set

    /**
     * The url to load on this web view.
     */
    var url: String? = null
        /**
         * Changed only in onCreate and updateUrl; onSaveInstanceState stores it, so a url replaced
         * at runtime survives recreation.
         */
        private set

    companion object {

        /**
         * Key to store if a data sync is triggered on close.
         */
        private val TRIGGER_SYNC_ON_CLOSE_KEY = "trigger_sync_on_close"

        /**
         * Lets other code read the private argument key that onStop checks to decide whether to
         * request a sync.
         */
        @JvmStatic
        fun getTriggerSyncOnCloseKey() = TRIGGER_SYNC_ON_CLOSE_KEY

        /**
         * Opens links to general app that have the general or extended uri scheme.
         * Works for google play links.
         */
        @JvmStatic
        fun openExternalLink(fragment: BaseModuleFragment, url: String?): Boolean {
            // Returns false for anything that is not a recognised external target, so the caller
            // falls back to its own handling.
            val uri = Uri.parse(url) ?: return false

            val generalUriScheme = fragment.getString(R.string.app_uri_scheme_generic)
            val appUriScheme = fragment.getString(com.zendelix.navigation.R.string.app__url_scheme)
            val googlePlayHost = "play.google.com"

            // Both app schemes are compared ignoring case; the store check only needs the host to
            // start with the Play host, and a missing host gives null, which fails the comparison.
            if (generalUriScheme.equals(
                    uri.scheme,
                    ignoreCase = true
                ) || appUriScheme.equals(uri.scheme, ignoreCase = true)
                || uri.host?.startsWith(googlePlayHost) == true
            ) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                // Without an activity implementing ExternalLinkHost, the link is reported as not
                // handled.
                val externalLinkHandler = fragment.activity as? ExternalLinkHost
                    ?: return false
                // The launcher's result is returned unchanged, so a launch that reports false also
                // counts as not handled.
                return ActivityLauncher(fragment.fragmentNavigator(), fragment.launchOrigin())
                    .launch(externalLinkHandler, intent, null)
            }

            return false
        }

        @JvmStatic
        fun newInstance(url: String?): WebViewModuleFragment {
            return create(url, null, triggerSyncOnClose = false, showCloseMenu = false)
        }

        @JvmStatic
        fun newInstance(url: String?, title: String?): WebViewModuleFragment {
            return create(url, title, triggerSyncOnClose = false, showCloseMenu = false)
        }

        @JvmStatic
        fun create(
            url: String?,
            title: String? = null,
            triggerSyncOnClose: Boolean = false,
            showCloseMenu: Boolean = false
        ): WebViewModuleFragment {
            // The menu id is stored only when showCloseMenu is true; handleNavigation reads it
            // with getInt, which yields 0 when absent, so only a parent that had the close menu
            // passes it on to its nested views.
            val args = Bundle().apply {
                putString("url", url)
                putString("module_title", title)
                putBoolean(getTriggerSyncOnCloseKey(), triggerSyncOnClose)

                if (showCloseMenu) {
                    putInt("module_toolbar_menu_id", R.menu.webview_close_menu)
                }
            }
            return WebViewModuleFragment().apply { arguments = args }
        }
    }

    /**
     * Closes the whole stack of nested web views.
     */
    fun closeWebViewStack() {
        // Walks the parent back stack from the top down and counts consecutive entries whose name
        // contains the nested prefix, stopping at the first other entry.
        var i = parentFragmentManager.backStackEntryCount
        var popCount = 0
        while (i > 0) {
            val entry = parentFragmentManager.getBackStackEntryAt(--i)
            if (entry.name?.contains("web_view_prefix") == true) {
                popCount++
            } else {
                break
            }
        }
        // The inclusive range pops popCount + 1 times: with entry A under two prefixed entries,
        // popCount is 2, and three pops remove both prefixed entries and A.
        for (j in 0..popCount) {
            popBackStack()
        }
    }

    /**
     * Creates the fragment for a new nested web view.
     */
    open fun openNestedWebView(url: String?, showCloseMenu: Boolean): WebViewModuleFragment {
        return create(url, null, triggerSyncOnClose = false, showCloseMenu = showCloseMenu)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupViews(layout: ViewBinder, savedInstanceState: Bundle?) {
        toolbar = layout.findView<Toolbar>(R.id.toolbar)
        // The toolbar must be assigned before the chrome client is attached below, because
        // onReceivedTitle writes into it.
        setupToolbar(toolbar)

        // Toolbar click
        toolbar?.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.close -> {
                    // Close whole nested stack
                    closeWebViewStack()
                }
            }

            // Returning false reports the menu click as not consumed, even after the stack was
            // closed.
            false
        }

        progressBar = layout.findView(R.id.progress)

        webView = layout.findView(R.id.web_view)

        // JavaScript and DOM storage are on; LOAD_CACHE_ELSE_NETWORK uses cached resources even
        // when stale and goes to the network only when nothing is cached.
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView?.settings?.domStorageEnabled = true
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // The base result is ignored; whether a new window opens is left to
                // onWindowCreated, which returns false unless a subclass overrides it.
                super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                return onWindowCreated(view, isDialog, isUserGesture, resultMsg)
            }

            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)
                onWindowClosed(window)
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar?.progress = newProgress
                // Both 0 and 100 hide the bar: 45 % 100 is 45, so the bar shows, while 0 % 100 and
                // 100 % 100 are both 0, so it hides.
                progressBar?.visibility = if (newProgress % 100 == 0) View.GONE else View.VISIBLE
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                try {
                    // A title that parses as a URL is skipped; only a title that throws
                    // MalformedURLException, such as "Trail map", reaches setTitleIfEmpty.
                    URL(title) // check if title is a valid url
                } catch (e: MalformedURLException) {
                    setTitleIfEmpty(title)
                }
            }
        }

        if (savedInstanceState != null) {
            // Restores the title saved in onSaveInstanceState; because setTitleIfEmpty never
            // overwrites, a later page title does not replace a restored one.
            setTitleIfEmpty(savedInstanceState.getString("state_title"))
        }

        // One WebClient instance is shared with the touch overlay, so both work on the same
        // pageFinished flags.
        val webClient = WebClient()
        webView?.webViewClient = webClient

        // Hack to detect interactions from user touches.
        // webClient.snapshotPageFinished() is called in dispatchTouchEvent().
        (layout.rootView as? ViewGroup)?.addView(
            TouchInterceptView(webClient, requireContext()),
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // The subclass hook runs after all settings and clients are in place but before the first
        // load.
        webView?.let { onWebViewReady(it) }

        // Loads without extra headers and does nothing while url is null.
        loadUrl()
    }

    open fun onWebViewReady(webView: WebView) {
    }

    /**
     * To be implemented by subclasses
     */
    open fun onWindowClosed(window: WebView?) {
    }

    /**
     * Sets the view specific page/site title if nothing was set previously.
     */
    fun setTitleIfEmpty(title: String?) {
        // Only a null or blank toolbar title is replaced, and only by a title TextValidator
        // accepts, so the first accepted title stays.
        val toolbarTitle = toolbar?.title
        if (toolbarTitle.isNullOrBlank() && TextValidator.isValid(title)) {
            toolbar?.title = title
        }
    }

    /**
     * Sets or overrides the url to load.
     * Also triggers a new loadUrl() with headers of this call, or without headers if they are absent.
     */
    fun updateUrl(url: String?, headers: Map<String, String>? = null) {
        this.url = url
        loadUrl(headers)
    }

    open fun onWindowCreated(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        return false
    }

    open fun onPageLoaded() {
    }

    /**
     * Handles the given url. Returns true if it was handled.
     */
    open fun handleUrl(url: String?): Boolean {
        // Checks mail links first, then the dismiss link, then external app or store links;
        // anything else returns false so WebClient can choose between loading in place and a
        // nested view.
        val uri: Uri = Uri.parse(url) ?: return false

        // mailto:
        if (uri.scheme == "mailto") {
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // no mail app installed
            }
            // Returns true even when no mail app exists, so the WebView never tries to load the
            // mailto url itself.
            return true
        } else if (url?.startsWith("dismiss://webview") == true) {
            // A dismiss link pops only this fragment, not the whole nested stack.
            popBackStack()
            return true
        } else if (openExternalLink(this, url)) {
            return true
        }

        return false
    }

    /**
     * For navigation handling
     */
    inner class WebClient : WebViewClient() {

        /**
         * Set to true in onPageFinished; pageFinishedSnapshot copies it on every touch.
         */
        var pageFinished = false
        var pageFinishedSnapshot = false

        /**
         * Called by the overlay before each touch is dispatched, so the snapshot records whether
         * the page had finished when the user last touched.
         */
        fun snapshotPageFinished() {
            this.pageFinishedSnapshot = this.pageFinished
        }

        fun handleNavigation(url: String?): Boolean {
            val handled = handleUrl(url)
            if (handled) return true // handled, no need to open the internal web view.

            // The WebView loads in place until a page has finished and a touch has come after
            // that. A redirect during the first load sees pageFinished false and returns false,
            // while a link tapped after loading sees both flags true and opens a nested view.
            if (!pageFinished || !pageFinishedSnapshot) return false // intercept the first onload.

            // The close menu of this web view is passed on to the nested web view.
            val showCloseMenu = arguments?.getInt("module_toolbar_menu_id") == R.menu.webview_close_menu
            val nestedFragment = openNestedWebView(url, showCloseMenu = showCloseMenu)
            // The tag starts with the prefix that closeWebViewStack searches for, followed by the
            // class name of the created fragment.
            val tag = "web_view_prefix" + nestedFragment.javaClass.name
            this@WebViewModuleFragment.fragmentNavigator()?.showFragment(nestedFragment, tag, null, null)
            return true
        }

        /**
         * Called when this client is handling a link or was called from the webview.
         */
        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(webView: WebView, url: String?): Boolean {
            return handleNavigation(url)
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            webView: WebView,
            request: WebResourceRequest
        ): Boolean {
            return handleNavigation(request.url?.toString())
        }

        override fun onReceivedHttpAuthRequest(
            view: WebView,
            handler: HttpAuthHandler,
            host: String,
            realm: String
        ) {
            // Credentials are supplied only when the configured api server is an approval or
            // development server.
            if (oaClient().getConfiguration().apiServer.isApproval ||
                oaClient().getConfiguration().apiServer.isDevelopment
            ) {
                handler.proceed("YOUR_USERNAME", "YOUR_PASSWORD")
            }
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // From now on, a link tapped after this point opens a nested view instead of loading
            // in place.
            pageFinished = true
            onPageLoaded()
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            // Each early return hands the request to the default handling, so the WebView fetches
            // it as usual.
            val url: Uri = request.url ?: return super.shouldInterceptRequest(view, request)

            // Opaque URIs are skipped, because getQueryParameter works only on hierarchical ones.
            if (!url.isHierarchical) return super.shouldInterceptRequest(view, request)

            // Only requests with an api cache key are served from sync.
            val apiCacheKey = url.getQueryParameter("apiCacheKey")
            if (apiCacheKey == null) return super.shouldInterceptRequest(view, request)

            // Portal pages are matched by their last path segment.
            val lastPathSegment = url.lastPathSegment ?: return super.shouldInterceptRequest(view, request)

            // Takes the first portal page whose configured url has the same last path segment;
            // pages with no configured url never match.
            val portalPage = ProjectModuleX.PortalPage.values().firstOrNull {
                val portalPageUrl: String? = oaClient().projectX().portalPageUrl(it)
                portalPageUrl?.let { pageUrl -> Uri.parse(pageUrl) }?.lastPathSegment == lastPathSegment
            } ?: return super.shouldInterceptRequest(view, request)

            // Pro pages are not served from sync
            if (portalPage == ProjectModuleX.PortalPage.PRO || portalPage == ProjectModuleX.PortalPage.PRO_BENEFITS) {
                return super.shouldInterceptRequest(view, request)
            }

            // Serve the page from sync.
            val sync = oaClient().projectX().portalPage(portalPage).sync()
            // The synced content is served as UTF-8 HTML; a null sync gives a null response, so
            // the WebView loads the page normally.
            return sync?.let {
                WebResourceResponse(
                    "text/html",
                    StandardCharsets.UTF_8.name(),
                    it
                )
            }
        }

    }

    /**
     * Empty full-size view added last to the root layout; as a plain non-clickable View it does
     * not consume touches, so they still reach the WebView while each one refreshes the snapshot.
     */
    private class TouchInterceptView(private val webClient: WebClient, context: Context) :
        View(context) {

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            webClient.snapshotPageFinished()
            return super.dispatchTouchEvent(event)
        }

    }

    // Lifecycle

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes priority over arguments, so a url set through updateUrl is kept across
        // recreation.
        url = savedInstanceState?.getString("url")
            ?: arguments?.getString("url")

        // The debugging switch is process-wide, so the debug setting applies to every WebView in
        // the app, not only this one.
        WebView.setWebContentsDebuggingEnabled(OAApplication.appSettings(context)?.isDebugEnabled() == true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = ViewBinder.inflate(R.layout.fragment_webview_module, inflater, container)

        // Views are set up inside onCreateView, so the first page load starts as soon as the view
        // is created.
        setupViews(layout, savedInstanceState)

        val view = layout.rootView
        setupRootView(view)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // After destroying the WebView, clearing the reference makes later loadUrl calls do
        // nothing through the safe calls.
        webView?.destroy()
        webView = null
    }

    fun loadUrl(headers: Map<String, String>? = null) {
        url?.let {
            LogUtils.log(WebViewModuleFragment::class.java.name, "Loading url: $it")
            // Headers are passed only when given; null selects the single-argument load.
            if (headers != null) {
                webView?.loadUrl(it, headers)
            } else {
                webView?.loadUrl(it)
            }
        }
    }

    @CallSuper
    override fun onSaveInstanceState(outState: Bundle) {
        // setupViews restores the title and onCreate restores the url.
        outState.putString("state_title", toolbar?.title?.toString())
        outState.putString("url", url)

        super.onSaveInstanceState(outState)
    }

    @CallSuper
    override fun onStop() {
        // isRemoving is true only while the fragment is being removed, so stopping for
        // backgrounding requests no sync; a missing flag counts as false.
        if (isRemoving) {
            val moduleArguments = arguments
            if (moduleArguments != null
                && moduleArguments.getBoolean(TRIGGER_SYNC_ON_CLOSE_KEY, false)
            ) {
                activity?.let {
                    // Request a sync of the user profile.
                    RepositoryManager.instance(it.application)
                        .requestSync(Repository.Type.USER_PROFILE)
                }
            }
        }

        super.onStop()
    }

}
