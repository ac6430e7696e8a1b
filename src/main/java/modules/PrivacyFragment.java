/*
 * Loads the project's privacy portal page into a WebView built in code and registers it as the
 * module's content.
 */
package modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.modules.ProjectModuleX;

import com.zendelix.showcase.framework.BaseModuleFragment;

/** Shows the project's privacy policy page. */
public class PrivacyFragment extends BaseModuleFragment {

    public static PrivacyFragment newInstance() {
        return new PrivacyFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        // With its own WebViewClient, links on the page load inside this view instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        String url = oax().projectX().portalPageUrl(ProjectModuleX.PortalPage.PRIVACY);
        // When the project has no privacy page URL, the view stays blank.
        if (url != null) webView.loadUrl(url);
        registerContentView(webView);
        return webView;
    }
}
