package navigation;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.showcase.framework.BaseFragment;

import androidx.annotation.Nullable;

import app.snippet.SnippetListFragment;
import app.ui.MapSearchFragment;
import app.ui.OfflineModeFragment;
import app.ui.WebPageFragment;
import detail.DetailAction;

/** Screens that several modules open. */
public final class Screens {
    private Screens() {
    }

    /** The feature a paywall was opened for. */
    public enum Target { SAVE_OFFLINE, MAP_3D_MODE, COORDINATES }

    /** The downloaded maps and content. */
    public static void openDownloads(BaseFragment fragment) {
        fragment.navigator().open(OfflineModeFragment.create(), null);
    }

    /** The project's pro membership page, where the membership is bought. */
    public static void showPaywall(BaseFragment fragment, DetailAction.Target target) {
        String url = fragment.oax().projectX().portalPageUrl(ProjectModuleX.PortalPage.PRO);
        if (url != null) fragment.navigator().open(WebPageFragment.newInstance(url), null);
    }

    /** A map search showing the results of the filter. */
    public static MapSearchFragment newMapSearch(@Nullable String query, FilterQueryX filterQuery) {
        return MapSearchFragment.newInstance(query, SnippetListFragment.builder().filterQuery(filterQuery));
    }
}
