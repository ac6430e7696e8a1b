/*
 * Drives the combined map and list search screen on top of the tabbed layout from TabbedFragment.
 * It adds its own overlays to the parent's content: a search bar with a full-screen search view
 * hosting a suggestion child, a start/end search card, an optional travel guide card, a download
 * button and an empty-state view. Suggestions, typed text, menu items, intents and camera stops
 * mostly end in applyFilter or applyRepositoryQuery. Those wrap the query and pass it to
 * applyBrowseQuery, which creates or reloads the list child, switches the tab, writes the filter
 * into the shared SearchState and mirrors its text back into the bar. The map is reached only
 * through withMapController callbacks, and the view model's LiveData pushes results into the list
 * and markers and moves the camera to each selection. The searchPending flag must be set before
 * the search view hides, because the HIDDEN transition calls runSearch, which only applies the
 * text while that flag is set.
 */
package app.ui;

import app.events.UiEventResult;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.search.SearchView;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.TranslationPreference;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.Analytics;
import com.zendelix.showcase.DownloadIntents;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ThemeUtils;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.framework.views.ExtendedSearchBar;
import com.zendelix.showcase.framework.views.ExtendedSearchView;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapSnippetPanel;
import overlay.SnippetOverlays;
import com.zendelix.showcase.offline.OfflineDownloadFragment;
import com.zendelix.showcase.offline.SaveOfflineService;

import app.dialog.DialogUtils;

import app.filter.chips.Chip;

import detail.DetailAction;
import detail.DetailDialog;

import app.display.DisplayUtils;
import device.NetworkUtils;

import alert.AlertDialogFragment;
import app.dialog.BaseDialogFragment;

import app.feature.FeatureChecker;

import headers.ListHeader;

import helpers.BackStackListener;
import helpers.LogUtils;
import helpers.SnippetFactory;

import helper.ActivityLauncher;
import app.settings.AppSettings;

import lists.ListFragmentBase;

import modules.ModuleSource;

import mypage.MyPageAction;
import mypage.SyncQueryFactory;

import navigation.NavTarget;
import navigation.Screens;
import app.state.UiState;

import app.pager.PagerData;

import query.FilterQueryHolder;
import app.query.Query;
import app.query.RepositoryQueryHolder;

import region.RegionUtils;

import settings.WizardHelper;

import app.snippet.SnippetListFragment;
import snippets.SnippetListHeader;

import suggest.SearchAreaChip;
import suggest.SearchHistory;
import suggest.SearchState;
import suggest.SuggestFragment;

import user.UserLiveData;

import utils.FilterUtils;
import app.navigation.FragmentUtils;
import location.LocationUtils;

import app.viewmodel.CurrentUserStore;
import viewmodel.ResultState;
import viewmodel.SearchViewModel;
import viewmodel.SuggestSources;

import widgets.DownloadFab;
import widgets.EmptyStateView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import androidx.core.view.ViewKt;

public class MapSearchFragment extends TabbedFragment
        implements SuggestFragment.Listener,
        AlertDialogFragment.ConfirmDialogListener,
        TabLayout.OnTabSelectedListener,
        BaseDialogFragment.Listener {

    /**
     * Returned unchanged by getTrackingName as this screen's tracking name.
     */
    public static final String TAG = "gk";

    public Toolbar toolbar;
    public Toolbar secondaryToolbar;

    public ExtendedSearchBar searchBar;
    public ExtendedSearchView searchView;
    public ProgressBar searchProgress;
    public DownloadFab downloadButton;
    public CardTextView startSearchButton;
    /** Whether the signed-in user is responsible for facilities (the backend lists some for them). */
    private boolean facilityResponsible;
    public CardTextView travelGuideCard;
    public EmptyStateView emptyStateView;
    public SuggestFragment suggestFragment;

    /**
     * Shared search state obtained in onCreate through SearchState.getInstance for the current
     * full-text flag. It holds the last filter query and search area chip; runSearch,
     * syncSearchText, applyNearbyFilter and applyBboxSearch read them back, and persistFilter and
     * the chip setters write them.
     */
    public SearchState searchState;

    /**
     * Set just before a search is started from the search view (editor action, suggestion, clear
     * item, searchForQuery) and cleared when the view reaches SHOWN. While it is false, runSearch
     * only resyncs the displayed text instead of building a new query, so merely opening and
     * closing the view never searches.
     */
    public boolean searchPending = false;
    /**
     * True after a snippet preview or change while the search model still holds a selection.
     * computeLayoutInsets treats it like a shown snippet: the download button fades out, and the
     * start-search card fades too unless the selected snippet is a region.
     */
    public boolean keepSearchArea;
    /**
     * Rounded zoom level from the last camera stop. onCreate sets -1 to mean that no camera state
     * is known yet, and computeLayoutInsets leaves the travel guide card untouched until a stop
     * has replaced it.
     */
    public int lastZoom;
    /**
     * Visible bounds from the last camera stop. They scope the filter after a user move, are
     * tested against the nearest region's box for the travel guide card, and their center is the
     * reference point when the nearest region is picked.
     */
    public BoundingBox lastBoundingBox;
    /**
     * Set by scroll end, scale end and the locate-me button, and reset by the next onCameraMoved.
     * Only a camera stop that follows one of these events re-runs the query on the visible box;
     * other camera stops just record zoom and bounds.
     */
    public boolean cameraMoved;

    public WizardHelper wizardHelper;
    public SearchViewModel searchViewModel;

    @Override
    public String getTrackingName() {
        return TAG;
    }

    /**
     * A pending first-run highlight is stopped and marked shown before the downloads screen opens,
     * so the wizard does not start the highlight on this button again.
     */
    private void onDownloadFabClick(View view) {
        if (wizardHelper.isHighlightPending()) {
            downloadButton.stopHighlight();
            wizardHelper.setHighlightShown();
        }

        Analytics.trackDownloadClick();

        Screens.openDownloads(this);
    }

    /**
     * The card toggles the search. clearSearchArea calls triggerSearch(false), and
     * applyNearbyFilter then starts a nearby search when no filter query is active, or clears the
     * selection and pops the child back stack when one is, which ends the search.
     */
    private void onStartSearchClick(View view) {
        clearSearchArea();
    }

    /**
     * Narrows the search to the region named on the travel guide card. The map first moves to the
     * region through a suggestion whose point is the center of the region's box. With an active
     * filter, the list child's stored configuration is rewritten to the region id with no bounding
     * box and reloaded in place; otherwise a nearby search starts.
     */
    private void onTravelGuideClick(View view) {
        GeoRegion region = searchViewModel.getNearestRegion().getValue();
        if (region == null) {
            return;
        }

        OoiSuggestion regionSuggestion = OoiSuggestion.builder()
                .id(region.getId())
                .title(region.getTitle())
                .point(region.getBbox() != null ? region.getBbox().getCenter() : null)
                .bbox(region.getBbox())
                .build();

        getSearchModel().showOoiSuggestion(regionSuggestion);

        Query q = getCurrentQuery();

        // Stateful search area chip
        searchState.setSearchAreaChip(new SearchAreaChip.Region(region.getId(), region.getTitle()));
        // The chip goes into the shared state first and is then copied into the view, so a later
        // syncSearchText restores the same region chip instead of dropping it.
        searchView.setSearchAreaChip(searchState.getSearchAreaChip());

        if (q != null && q.getType() == Query.Type.FILTER) {
            SnippetListFragment listFragment = getListFragment();
            Bundle args = listFragment != null ? listFragment.getArguments() : null;
            SnippetListFragment.ListConfig currentConfig = args != null ? SnippetListFragment.configFromBundle(args) : null;

            // Without a list child or a readable configuration nothing reloads; the map has still
            // moved to the region and the chip is still set.
            if (currentConfig != null) {
                args.putAll(currentConfig.filterQuery(((FilterQueryHolder) q).getFilterQuery().newBuilder()
                        .region(region.getId())
                        .boundingBox(null)
                        .build()).toBundle());
                listFragment.setArguments(args);
                listFragment.reload();
            }
        } else {
            triggerSearch(true);
        }
    }

    /**
     * The factories differ only in what they pass to TabbedFragment.createArguments. This one
     * focuses the search bar and passes no module toolbar menu, default tabs and no list
     * configuration.
     */
    public static MapSearchFragment newInstance(String query) {
        MapSearchFragment f = new MapSearchFragment();
        f.setArguments(TabbedFragment.createArguments(query, true, 0, null, null));
        return f;
    }

    public static MapSearchFragment newInstance(String query,
            SnippetListFragment.ListConfig listConfig) {
        MapSearchFragment f = new MapSearchFragment();
        f.setArguments(TabbedFragment.createArguments(query, true, 0, null, listConfig));
        return f;
    }

    public static MapSearchFragment newInstance(String query, boolean focusSearchBar, int toolbarMenuId,
            SnippetListFragment.ListConfig listConfig) {
        return newInstance(query, focusSearchBar, toolbarMenuId, null, listConfig, false, null);
    }

    /**
     * Full form. The two overloads that take focusSearchBar delegate here with no tabs, no history
     * entry and no page action, and the toolbar menu id passed here is read again later as
     * module_toolbar_menu_id.
     */
    public static MapSearchFragment newInstance(String query, boolean focusSearchBar, int toolbarMenuId,
            TabbedFragment.TabType[] tabs,
            SnippetListFragment.ListConfig listConfig, boolean addToHistory, MyPageAction myPageAction) {
        MapSearchFragment f = new MapSearchFragment();
        f.setArguments(
                TabbedFragment.createArguments(query, focusSearchBar, toolbarMenuId, tabs, listConfig, addToHistory,
                        myPageAction));
        return f;
    }

    public static MapSearchFragment newInstance(String query, boolean focusSearchBar,
            SnippetListFragment.ListConfig listConfig) {
        return newInstance(query, focusSearchBar, 0, null, listConfig, false, null);
    }

    public static MapSearchFragment newInstance(String query, TabbedFragment.TabType[] tabs,
            SnippetListFragment.ListConfig listConfig) {
        MapSearchFragment f = new MapSearchFragment();
        f.setArguments(TabbedFragment.createArguments(query, true, 0, tabs, listConfig));
        return f;
    }

    /**
     * The map tab is offered only for a filter naming exactly one type that is not a user, basket,
     * organization, guide, region or social group. A filter with zero, several or no types falls
     * back to the default, so a two-type filter yields true through this overload.
     */
    public static boolean supportsMapFilter(@Nullable FilterQueryX filterQuery) {
        return supportsMapFilter(filterQuery, true);
    }

    public static boolean supportsMapFilter(@Nullable FilterQueryX filterQuery, boolean defaultValue) {
        if (filterQuery != null && filterQuery.getTypes() != null && filterQuery.getTypes().size() == 1) {
            SearchType type = filterQuery.getTypes().iterator().next();
            return type != SearchType.USER
                    && type != SearchType.BASKET
                    && type != SearchType.ORGANIZATION
                    && type != SearchType.GUIDE
                    && type != SearchType.REGION
                    && type != SearchType.SOCIAL_GROUP;
        }
        return defaultValue;
    }

    /**
     * Shared click handler for the search bar, toolbar and secondary toolbar menus. The clear item
     * resets the shared state and sets its chip (everywhere in full-text mode, reset otherwise),
     * then resetSearchArea empties the text. With searchPending set, searchInMap(false) rebuilds
     * the query from that reset state rather than from the search view. Other ids go to the parent
     * handler.
     */
    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == com.zendelix.alpeadriatrail.R.id.item_clear) {
            clearSelection();
            searchPending = true;
            searchState.reset();

            boolean isFullTextSearch = getArguments() != null
                    && getArguments().getBoolean("full_text_search_mode", false);

            searchState.setSearchAreaChip(isFullTextSearch
                    ? SearchAreaChip.Everywhere.INSTANCE
                    : SearchAreaChip.Reset.INSTANCE);

            resetSearchArea();
            searchInMap(false);
            return true;
        } else if (item.getItemId() == com.zendelix.alpeadriatrail.R.id.item_search) {
            searchView.show();
            return true;
        } else if (item.getItemId() == com.zendelix.alpeadriatrail.R.id.item_download_inactive) {
            withMapController(mapController -> {
                onDownloadInactive(mapController);
            });
            return true;
        } else if (item.getItemId() == com.zendelix.alpeadriatrail.R.id.item_download) {
            withMapController(mapController -> {
                onDownloadActive(mapController);
            });
            return true;
        }

        return super.handleMenuItem(item);
    }

    public static void moveCamera(CameraPosition cameraPosition, MapBoxFragment.MapController controller) {
        controller.moveCamera(cameraPosition);
    }

    /**
     * Runs after every list load except those of the second list tab. A page with no items and no
     * response counts as a failed request and only raises an alert while the map tab is active. An
     * empty page with a response shows the empty-state view, either offering to drop a
     * single-language restriction or saying no results on the map tab, in bounding-box wording
     * when a box filter is set. Afterwards the list shows the view model's snippets and the view
     * model receives the current query.
     */
    @Override
    public void onListLoaded(SnippetListFragment listFragment, PagerData<OoiSnippet> pagerData) {
        // The second tab's list shows its own loads; the search follows the list.
        if (Objects.equals(listFragment.getTag(), "ooi_list_second_fragment")) {
            return;
        }

        // Reset hidden empty state if it is there
        emptyStateView.setVisibility(View.GONE);
        emptyStateView.clear();

        if (pagerData.getItems().isEmpty() && pagerData.getResponse() == null) {
            // If a map is shown, and the first data load fails
            if (getNavigationState().isActive("navigation_item_map")) {
                showDialog(AlertDialogFragment.builder()
                        .title(getString(com.zendelix.navigation.R.string.no_results))
                        .message(getString(com.zendelix.navigation.R.string.no_server_connect))
                        .positiveText(getString(com.zendelix.navigation.R.string.ok))
                        .build(), null);
            }
        } else if (pagerData.getItems().isEmpty()) {
            Query q = getCurrentQuery();
            boolean isMapTabActive = getNavigationState().isActive("navigation_item_map");

            // Show another empty view to show the user
            // that no results were found, caused by the filter language
            if (q != null && q.getType() == Query.Type.FILTER) {

                Set<String> filterLanguageCodes = ((FilterQueryHolder) q).getFilterQuery()
                        .getFullyTranslatedLanguages();

                // A single fully translated language is what withTranslationPreference adds for
                // users who hide untranslated content. The action calls onFullyTranslatedClick,
                // which re-applies the filter without that restriction.
                if (filterLanguageCodes != null
                        && filterLanguageCodes.size() == 1) {
                    emptyStateView.getText().setText(com.zendelix.navigation.R.string.no_results);
                    emptyStateView.getAction().setText(com.zendelix.navigation.R.string.filter_allLanguages);
                    emptyStateView.getAction().setVisibility(View.VISIBLE);
                    emptyStateView.getAction().setOnClickListener(this::onFullyTranslatedClick);
                    emptyStateView.setVisibility(View.VISIBLE);
                } else {
                    if (isMapTabActive) {
                        int textResID = hasBoundingBoxFilter()
                                ? com.zendelix.navigation.R.string.map_generic_option_no_result_message
                                : com.zendelix.navigation.R.string.no_results;

                        emptyStateView.getText().setText(textResID);
                        emptyStateView.getAction().setVisibility(View.GONE);
                        emptyStateView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (isMapTabActive) {
                    int textResID = hasBoundingBoxFilter()
                            ? com.zendelix.navigation.R.string.map_generic_option_no_result_message
                            : com.zendelix.navigation.R.string.no_results;

                    emptyStateView.getText().setText(textResID);
                    emptyStateView.getAction().setVisibility(View.GONE);
                    emptyStateView.setVisibility(View.VISIBLE);
                }
            }
        }

        // setItemListMode runs before the parent handler, so screens without map filter support
        // switch to the list tab first. The list then receives the view model's snippets instead
        // of the page that was just loaded.
        setItemListMode();
        super.onListLoaded(listFragment, pagerData);
        listFragment.setSnippets(searchViewModel.getSnippets().getValue());

        // Updating viewModel with new filter
        searchViewModel.setQuery(getCurrentQuery());

        updateListHeader(listFragment);
    }

    /**
     * Search counts as active when the bar has text or the search view carries a region chip. The
     * bar's menu is rebuilt with the clear item only while searching. When the bar is hidden, as
     * on repository-query screens, the toolbar shows the query text as its title and swaps the
     * visibility of its clear and search items instead.
     */
    public final void updateSearchBarMenu() {
        if (searchBar == null) {
            return;
        }

        boolean isSearching = false;
        if (searchBar.getText().length() > 0
                || (searchView != null && searchView.getSearchAreaChip() instanceof SearchAreaChip.Region)) {
            isSearching = true;
        }

        if (searchBar.getMenu() != null) {
            searchBar.getMenu().clear();
        }
        if (isSearching) {
            searchBar.inflateMenu(com.zendelix.alpeadriatrail.R.menu.clear_menu);
        }

        if (searchBar.getVisibility() == View.GONE) {
            // Mirror the search state in the toolbar when the search bar is hidden
            toolbar.setTitle(isSearching ? searchBar.getText() : getScreenTitle());

            Menu menu = toolbar.getMenu();
            if (menu != null) {
                MenuItem clearItem = menu.findItem(com.zendelix.alpeadriatrail.R.id.item_clear);
                if (clearItem != null) {
                    clearItem.setVisible(isSearching);
                }
                MenuItem searchItem = menu.findItem(com.zendelix.alpeadriatrail.R.id.item_search);
                if (searchItem != null) {
                    searchItem.setVisible(!isSearching);
                }
            }
        }
    }

    /**
     * Observer of the search model's state. The status argument is not used because
     * shouldShowProgress reads the current value again.
     */
    public final void onBusyStateChanged(ResultState.Status status) {
        updateProgressVisibility();
    }

    /**
     * Nearest-region observer. Running the layout updater lets computeLayoutInsets show, hide or
     * retitle the travel guide card for the new region.
     */
    public final void onSearchAreaChanged(GeoRegion geoRegion) {
        BaseFragment.Updater u = getUpdater();
        if (u != null) {
            u.update();
        }
    }

    /**
     * Gestures only mark the camera as moved, and the query is re-run at the following CAMERA_IDLE
     * through onCameraMoved. Offline saving availability rebuilds the toolbar menus, and opening
     * downloads or fullscreen closes the search view.
     */
    @Override
    public void onMapEvent(MapFragment mapFragment, MapFragment.MapEvent event) {
        super.onMapEvent(mapFragment, event);

        switch (event) {
            case MAP_SCROLL_END:
            case MAP_SCALE_END:
            case LOCATE_ME_BUTTON_CLICKED:
                cameraMoved = true;
                break;
            case CAMERA_IDLE:
                // While the offline save dialog is open, camera stops record nothing, so lastZoom,
                // lastBoundingBox, the nearest region and the search all keep their previous
                // values.
                if (hasDialog("map_saving_dialog_fragment")) {
                    // Don't update the camera when the download dialog is shown
                    return;
                }
                withMapController(this::onCameraMoved);
                break;
            case OFFLINE_SAVING_AVAILABLE:
                refreshToolbar(true);
                break;
            case OFFLINE_SAVING_UNAVAILABLE:
                refreshToolbar(false);
                break;
            case DOWNLOAD_SHOW:
            case FULLSCREEN_ENABLED:
                // Close the search view
                searchView.hide();
                break;
            case MAP_3D_BUTTON_CLICKED:
                // The 3D flight needs a connection; offline, the user gets a long toast and the
                // map controller is not asked for anything.
                if (!NetworkUtils.isOnline(requireContext())) {
                    Toast.makeText(requireContext(),
                            com.zendelix.navigation.R.string.alert_3dflight_failedOffline,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                withMapController(mapController -> start3dFlight(mapFragment, mapController));
                break;
            default:
                break;
        }
    }

    @Override
    public int getPageSize() {
        // Repository queries keep the inherited page size, while filter searches and the no-query
        // state load 25 items per page.
        Query q = getCurrentQuery();
        if (q != null && q.getType() == Query.Type.REPOSITORY_QUERY) {
            return super.getPageSize();
        } else {
            return 25;
        }
    }

    @Override
    public long getCacheAge() {
        return 0;
    }

    /**
     * Runs on each layout update and positions the overlay views as a side effect while it builds
     * the insets. The travel guide card, start-search card and download button are moved by the
     * computed offsets and faded through alpha. Clickability follows alpha, so a faded card cannot
     * be tapped. The facility flag, map menu and map visibility are passed on in the result.
     */
    @Override
    public UiEventResult computeLayoutInsets(final UiState state) {
        UiEventResult.Builder builder = super.computeLayoutInsets(state).toBuilder()
                .bottomBarVisible(!isBottomBarHidden())
                .facilityButtonEnabled(facilityResponsible);

        BaseFragment.Header header = getHeader();
        boolean isHeaderShown = header != null && header.isShown();
        boolean isSearchBarShown = searchView != null && searchView.isShowing();

        // A builder offset of -1 means none and counts as zero. On tablets a shown snippet panel
        // adds its height, so a bottom offset of 0 with a 300px panel lifts the travel guide card
        // by 300px.
        int toolbarY = builder.bottomOffset() != -1
                ? builder.bottomOffset() : 0;

        // Button offset
        if (isSnippetShown() && isTablet()) {
            int panelHeight = MapSnippetPanel.getPanelHeight(getContext());
            toolbarY += panelHeight;
            if (!isRootScreen() || isHeaderShown) {
                builder.panelOffset(panelHeight);
            }
        }

        // Only after a camera stop has set lastZoom. The card shows the nearest region's title and
        // appears when that region's box overlaps the last visible box and no header, search view,
        // snippet or root screen covers the area.
        if (travelGuideCard != null && lastZoom >= 0) {
            GeoRegion region = searchViewModel.getNearestRegion().getValue();
            boolean isShown;

            if (region != null
                    && !isHeaderShown
                    && !isRootScreen()
                    && !isSearchBarShown
                    && !isSnippetShown()) {
                isShown = lastBoundingBox != null && region.getBbox() != null
                        && region.getBbox().intersects(lastBoundingBox);
                travelGuideCard.setText(region.getTitle());
            } else {
                isShown = false;
            }

            travelGuideCard.animate().cancel();
            travelGuideCard.setClickable(isShown);
            travelGuideCard.animate().alpha(isShown ? 1f : 0f)
                    .translationY(-toolbarY)
                    .start();
        }

        if (!isRootScreen() && !isSearchBarShown) {
            builder.topOffset(0);
        }
        builder.mapMenuResId(com.zendelix.alpeadriatrail.R.menu.map_menu);

        // The download button's visibility is settled later in updateDownloadButton, after the
        // asynchronous pro access check, so it may change after this method has returned.
        DialogUtils.requestProAccess(this,
                hasAccess -> updateDownloadButton(isHeaderShown, isSearchBarShown, hasAccess));

        float rightX = builder.sideOffset() != -1
                ? builder.sideOffset() : 0;

        NavigationBar.NavigationState navigationState = getNavigationState();
        // Controls are hidden while the search view or a header is shown, while the list tab is
        // active, or on phones whose tab layout is hidden.
        boolean hideControls = !isTablet() && isTabLayoutHidden();
        hideControls = isSearchBarShown
                || (navigationState != null && "item_list".equals(navigationState.getActiveTab()))
                || isHeaderShown
                || hideControls;

        boolean isSnippetSelected = isSnippetShown() || keepSearchArea;
        float downloadAlpha = hideControls || isSnippetSelected ? 0f : 1f;
        // A selected region snippet keeps the start-search card visible so that the region can
        // still be searched, while other selections hide it. For example, a selected tour gives
        // downloadAlpha 0 and searchAreaAlpha 0, and a selected region gives 0 and 1.
        float searchAreaAlpha = hideControls || (isSnippetSelected && getRegionSnippetId() == null) ? 0f : 1f;

        int translationY = isHeaderShown ? 0 : builder.toolbarOffset(getActivity());

        startSearchButton.animate().cancel();
        startSearchButton.setClickable(searchAreaAlpha > 0);
        startSearchButton.animate().alpha(searchAreaAlpha)
                .translationY(translationY)
                .translationX((rightX / 2f))
                .start();

        // Small adjustments for download button
        float bottomShift = isHeaderShown ? 0 : builder.bottomOffset();
        float sideShift = isHeaderShown ? 0 : rightX;

        // In single-window landscape the button moves 6dp further down, because bottomShift is
        // negated into translationY, and 4dp further along the x axis.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !ThemeUtils.isMultiWindow(requireActivity())) {
            bottomShift -= DisplayUtils.dpToPxFloat(requireContext(), 6f);
            sideShift += DisplayUtils.dpToPxFloat(requireContext(), 4f);
        }

        downloadButton.animate().cancel();
        downloadButton.setClickable(downloadAlpha > 0);
        downloadButton.animate().alpha(downloadAlpha)
                .translationX(sideShift)
                .translationY(-bottomShift)
                .start();

        // The extra 32dp of bottom padding is requested only while the download button is visible.
        if (downloadAlpha > 0) {
            builder.bottomPadding(DisplayUtils.dpToPx(requireContext(), 32f));
        }

        builder.mapVisible(getNavigationState().isActive("navigation_item_map"));
        // The empty state follows the download button: it shows only while those controls are
        // visible and the user has not dismissed it.
        emptyStateView.setVisibility(downloadAlpha > 0 && !emptyStateView.isDismissed() ? View.VISIBLE : View.GONE);

        return builder.build();
    }

    /**
     * Callback of the pro access request. Users with access, and builds without purchases, get no
     * button. Everyone else sees it and gets the first-run highlight only when no dialog, header
     * or search view is showing and the device runs Android 10 or newer.
     */
    public final Unit updateDownloadButton(boolean isHeaderShown, boolean isSearchBarShown, Boolean hasAccess) {

        if (hasAccess || !FeatureChecker.isPurchaseEnabled(requireContext())) {
            downloadButton.setVisibility(View.GONE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);

            if (!getNavigator().isDialogShown() && !isHeaderShown && !isSearchBarShown
                    && wizardHelper.canShowHighlight() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                downloadButton.startHighlight();
            }
        }

        return null;
    }

    /**
     * Any editor action submits the trimmed text. Setting searchPending before hide lets the
     * HIDDEN transition's searchInMap(true) apply the text. Returning false leaves the default
     * action handling in place.
     */
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        searchSuggestedText(searchView.getText().toString().trim());
        searchPending = true;
        searchView.hide();
        return false;
    }

    /**
     * A chip change refreshes suggestions only while the search view is open, using the current
     * text together with the chip now shown in the view.
     */
    public final void onSearchChipChanged(SearchAreaChip prevChip, SearchAreaChip newChip) {
        if (searchView.isShowing()) {
            if (suggestFragment != null) {
                final String text = searchView.getText().toString();

                final SearchAreaChip chip = searchView != null
                        ? searchView.getSearchAreaChip()
                        : searchState.getSearchAreaChip();

                suggestFragment.updateQuery(text, chip);
            }
        }
    }

    /**
     * Reaching SHOWN clears searchPending, and initial suggestions appear only when the child back
     * stack is empty. Reaching HIDDEN always calls searchInMap(true), which searches only if
     * something set searchPending in the meantime. Intermediate states just relayout and update
     * the bar.
     */
    public final void onSearchViewTransition(@NonNull SearchView searchView,
            @NonNull SearchView.TransitionState previousState,
            @NonNull SearchView.TransitionState newState) {

        if (newState == SearchView.TransitionState.SHOWN) {
            searchPending = false;
            if (FragmentUtils.isSafe(this) && getChildFragmentManager().getBackStackEntryCount() == 0) {

                if (suggestFragment != null) {
                    suggestFragment.showInitialSuggestions();
                }
            }
            refreshSearchLayout();
        } else if (newState == SearchView.TransitionState.HIDDEN) {
            searchInMap(true);
        } else {
            getUpdater().update();
            updateBar();
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        onTabSelected(tab);
    }

    @Override
    public TabType[] getTabTypes() {
        // The configured tabs stay while the current query matches the module's own query type,
        // and in full-text mode. Otherwise the tabs follow map filter support, so a search for
        // users alone gets only the list tab.
        if (isSameQuery() || (getArguments() != null
                && getArguments().getBoolean("full_text_search_mode", false))) {
            return super.getTabTypes();
        } else if (isMapFilterEnabled()) {
            return new TabType[] {
                    TabType.MAP,
                    TabType.LIST
            };
        } else {
            return new TabType[] {
                    TabType.LIST
            };
        }
    }

    @Override
    public void onOoiSelected(MapSnippetPanel panel, OoiSnippet ooiSnippet, boolean animateUI) {
        // A fresh selection releases the kept search area, while previews and changes keep it for
        // as long as the search model still has a selected snippet.
        keepSearchArea = false;
        super.onOoiSelected(panel, ooiSnippet, animateUI);
    }

    @Override
    public void onOoiChanged(MapSnippetPanel panel, OoiSnippet ooiSnippet) {
        keepSearchArea = getSearchModel().hasSelectedSnippet();
        super.onOoiChanged(panel, ooiSnippet);
    }

    @Override
    public void onOoiPreviewed(MapSnippetPanel panel, OoiSnippet ooiSnippet) {
        keepSearchArea = getSearchModel().hasSelectedSnippet();
        super.onOoiPreviewed(panel, ooiSnippet);
    }

    /**
     * Re-applies the current filter without its fully translated language. applyFilter is called
     * without translation here, so the user's preference is not added back.
     */
    public final void onFullyTranslatedClick(View view) {
        Query q = getCurrentQuery();
        if (q != null && q.getType() == Query.Type.FILTER) {
            FilterQueryX filterQuery = ((FilterQueryHolder) q).getFilterQuery()
                    .newBuilder()
                    .fullyTranslatedLanguage(null)
                    .build();
            applyFilter(filterQuery, getNavigationState().getActiveTab());
            emptyStateView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCoordinateSuggested(SuggestFragment fragment, CoordinateSuggestion suggestion) {
        // With an active filter, the search first ends through clearSearchArea, which pops the
        // child back stack. The map then switches and shows the coordinate at once. The delayed
        // step only writes the suggestion's title into the bar and view.
        if (getCurrentQuery() != null && getCurrentQuery().getType() == Query.Type.FILTER) {
            clearSearchArea();
        }

        clearSelection();
        searchView.hide();
        getNavigationState().setActive("navigation_item_map", true);
        getSearchModel().showCoordinateSuggestion(suggestion);

        // Do the actual search after a delay
        getContentView().postDelayed(() -> searchSuggestedCoordinate(suggestion), 500);
    }

    @Override
    public void onSearchFinished(SuggestFragment fragment, boolean performedSearch) {

    }

    /**
     * Regions become a region search: the chip is set when there is no query or a filter query,
     * the text is cleared, and searchPending makes the HIDDEN transition run the search. Other
     * contents end any filter search, show the suggestion on the map and, after 500 ms, only put
     * its title into the bar.
     */
    @Override
    public void onOoiSuggested(SuggestFragment fragment, OoiSuggestion suggestion) {
        if (suggestion.getType() == Suggestion.Type.REGION) {
            clearSelection();
            searchPending = true;

            // Only search in region if we have a selected filter
            if (getCurrentQuery() == null || getCurrentQuery().getType() == Query.Type.FILTER) {
                searchView.setSearchAreaChip(new SearchAreaChip.Region(suggestion.getId(), suggestion.getTitle()));
            }

            searchSuggestedText(null);

            searchView.hide();
            getNavigationState().setActive("navigation_item_map", true);
            getSearchModel().showOoiSuggestion(suggestion);
        } else {
            if (getCurrentQuery() != null && getCurrentQuery().getType() == Query.Type.FILTER) {
                clearSearchArea();
            }

            clearSelection();
            searchView.hide();
            getNavigationState().setActive("navigation_item_map", true);
            getSearchModel().showOoiSuggestion(suggestion);

            // Do the actual search after a delay
            getContentView().postDelayed(() -> searchSuggestedOoi(suggestion), 500);
        }
    }

    @Override
    public void onLocationSuggested(SuggestFragment fragment, LocationSuggestion suggestion) {
        // Same flow as coordinates: an active filter search ends first, the map shows the place at
        // once, and only the title is written into the bar afterwards.
        if (getCurrentQuery() != null && getCurrentQuery().getType() == Query.Type.FILTER) {
            clearSearchArea();
        }

        clearSelection();
        searchView.hide();
        getNavigationState().setActive("navigation_item_map", true);
        getSearchModel().showLocationSuggestion(suggestion);

        // Do the actual search after a delay
        getContentView().postDelayed(() -> searchSuggestedLocation(suggestion), 500);
    }

    @Override
    public void onSearchSuggested(SuggestFragment fragment, SearchSuggestion suggestion) {
        // A recent or typed search suggestion. Its title goes into the bar and view before the
        // view hides, so the HIDDEN transition searches for it.
        clearSelection();
        searchPending = true;
        searchSuggestedText(suggestion.getTitle());
        searchView.hide();
    }

    @Override
    public void onEnterCoordinates(SuggestFragment fragment, EnterCoordinatesSuggestion suggestion) {
        // Asks for the current user and hands the result to searchSuggestedUser, which opens the
        // show-on-map flow for pro members and the coordinates paywall for everyone else.
        DialogUtils.requestUser(fragment, user -> searchSuggestedUser(user));
    }

    @Override
    public boolean shouldShowMap() {
        // Always show a map if search is enabled
        return isSearchEnabled();
    }

    @Override
    public boolean isNavigationEnabled() {
        // Navigation is disabled while the search view covers the screen. searchView is assigned
        // in onCreateView, so this must not run before that.
        return super.isNavigationEnabled() && !searchView.isShowing();
    }

    @Override
    public boolean handleBackPressed() {
        // Back first closes an open search view and consumes the event; only a closed view passes
        // back to the parent.
        if (searchView != null && searchView.isShowing()) {
            searchView.hide();
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public void updateCardColor(boolean userChanged) {
        super.updateCardColor(userChanged);

        // The travel guide card is recoloured only in dark mode: grey when the user changed, white
        // otherwise.
        if (!ThemeUtils.isDarkModeEnabled(requireContext())) {
            return;
        }

        if (travelGuideCard != null) {
            travelGuideCard.setCardBackgroundColor(ContextCompat.getColor(requireContext(),
                    userChanged ? com.zendelix.alpeadriatrail.R.color.oa_gray_3f
                            : com.zendelix.navigation.R.color.oa_white));
        }
    }

    @Override
    public void setContentAccessible(boolean accessible) {
        super.setContentAccessible(accessible);

        // The search and suggestion children follow the rest of the content. Turning accessibility
        // off hides their descendants as well, not only the root views.
        int importance = accessible
                ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

        Fragment searchFragment = getChildFragmentManager().findFragmentByTag("search_fragment");
        if (searchFragment != null && searchFragment.getView() != null) {
            searchFragment.getView().setImportantForAccessibility(importance);
        }
        Fragment suggest = getChildFragmentManager().findFragmentByTag("suggest_fragment");
        if (suggest != null && suggest.getView() != null) {
            suggest.getView().setImportantForAccessibility(importance);
        }
    }

    /**
     * Wires the observers once searchViewModel (from onCreate) and the views (from onCreateView)
     * exist. Results feed the list and markers only when search is enabled and the query is a
     * filter or absent. The final camera read replaces the -1 zoom that onCreate set.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getSearchModel().getState().observe(getLifecycleOwner(), this::onBusyStateChanged);
        searchViewModel.getNearestRegion().observe(getLifecycleOwner(), this::onSearchAreaChanged);

        CurrentUserStore.forFragment(this).observe(getLifecycleOwner(), this::onUserChanged);
        searchViewModel.getSelectedRegion().observe(getLifecycleOwner(), this::onRegionChanged);

        Query q = getCurrentQuery();
        if (isSearchEnabled() && (q == null || q.getType() == Query.Type.FILTER)) {
            searchViewModel.getSnippets().observe(getLifecycleOwner(), this::onResultsLoaded);
        }
        searchViewModel.getSelected().observe(getLifecycleOwner(), this::onSelectedChanged);

        withMapController(this::updateCameraState);
    }

    /**
     * Non-pro users see the download button where purchases are enabled, which matches
     * updateDownloadButton. Facility responsibility is fetched again for the new user.
     */
    public final void onUserChanged(User user) {
        if (!DialogUtils.isPro(user) && FeatureChecker.isPurchaseEnabled(requireContext())) {
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
        }
        refreshFacilityResponsible();
    }

    /**
     * Receives the raw list from the view model and casts each element to OoiSnippet when the
     * markers are rebuilt. A copy of the current overlays is cleared of snippets before the new
     * ones are added, so earlier markers disappear. A null list or a missing list child leaves no
     * markers.
     */
    public final void onResultsLoaded(List list) {
        SnippetListFragment listFragment = getListFragment();
        if (listFragment != null) {
            listFragment.setSnippets(list);
        }

        // The markers follow the results: none once the search has ended and its list is gone.
        withMapController(controller -> {
            SnippetOverlays.Builder overlays = controller.currentOverlays().copy().newBuilder().clearSnippets();
            if (list != null && listFragment != null) {
                for (Object snippet : list) {
                    overlays.addSnippet((OoiSnippet) snippet, null);
                }
            }
            controller.apply(overlays);
        });
    }

    /**
     * The map moves to what was picked: a coordinate or place to its point, a suggested content to
     * its box or point, a snippet to its point.
     */
    public final void onSelectedChanged(@Nullable Object selected) {
        withMapController(controller -> {
            if (selected instanceof CoordinateSuggestion) {
                controller.showCoordinate((CoordinateSuggestion) selected, true);
            } else if (selected instanceof LocationSuggestion) {
                controller.showLocation((LocationSuggestion) selected, true);
            } else if (selected instanceof OoiSuggestion && ((OoiSuggestion) selected).getBbox() != null) {
                controller.fitBounds(((OoiSuggestion) selected).getBbox(), true);
            } else if (selected instanceof OoiSuggestion && ((OoiSuggestion) selected).getPoint() != null) {
                controller.focusPoint(((OoiSuggestion) selected).getPoint());
            } else if (selected instanceof OoiSnippet && ((OoiSnippet) selected).getPoint() != null) {
                controller.focusPoint(((OoiSnippet) selected).getPoint());
            }
        });
    }

    /**
     * A null region clears the search model's regions; otherwise the single selected region is
     * wrapped as a one-element collection.
     */
    public final void onRegionChanged(@Nullable Region region) {
        if (region != null) {
            getSearchModel().setRegions(CollectionUtils.wrap(region));
        } else {
            getSearchModel().clearRegions();
        }
    }

    public final void updateCameraState(MapBoxFragment.MapController controller) {
        // Zoom is rounded to whole levels, so 12.6 becomes 13, the same rounding onCameraMoved
        // uses to detect zoom changes.
        lastZoom = (int) Math.round(controller.getZoom());
        lastBoundingBox = controller.getVisibleBounds();
    }

    /**
     * Sets the camera fields before any view exists. lastZoom of -1 means no camera stop yet. The
     * shared search state is chosen by the full-text flag, and the map screen is tracked except on
     * first launch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchViewModel = new ViewModelProvider(this).get(SearchViewModel.class);
        lastZoom = -1;
        lastBoundingBox = null;
        keepSearchArea = false;

        boolean isFullTextSearch = getArguments() != null
                && getArguments().getBoolean("full_text_search_mode", false);
        searchState = SearchState.getInstance(requireContext(), isFullTextSearch);

        cameraMoved = false;

        if (!isFirstLaunch()) {
            Analytics.trackScreen(Analytics.Screen.MAP);
        }
    }

    /**
     * Builds every overlay on the parent's content view, which is cast to ViewGroup. A null
     * content view returns early and builds nothing. Repository queries hide the bar, use toolbar
     * menus and a different hint, and the search view is bound to the bar only while the bar is
     * visible. searchView and searchState must be assigned before clearSearchText runs, because
     * syncSearchText reads both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = super.onCreateView(inflater, container, savedInstanceState);

        if (content == null) {
            return null;
        }

        Query q = getCurrentQuery();
        boolean isRepositoryQuery = q != null && q.getType() == Query.Type.REPOSITORY_QUERY;
        ViewGroup vg = (ViewGroup) content;

        downloadButton = new DownloadFab(requireContext(), null);

        // Margins are given as left, top, right, bottom: 8dp from the start side and 80dp above
        // the bottom edge.
        ViewGroup.MarginLayoutParams margin = createMarginParams(Gravity.BOTTOM | Gravity.START,
                new int[] {DisplayUtils.dpToPx(requireContext(), 8f), 0, 0,
                        DisplayUtils.dpToPx(requireContext(), 80f)});

        downloadButton.setVisibility(View.GONE);
        vg.addView(downloadButton, margin);

        wizardHelper = new WizardHelper(requireContext());
        downloadButton.setOnClickListener(this::onDownloadFabClick);

        AppBarLayout appbar = (AppBarLayout) content.findViewById(
                com.zendelix.alpeadriatrail.R.id.app_bar_start);
        toolbar = (Toolbar) appbar.findViewById(com.zendelix.alpeadriatrail.R.id.toolbar);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);

        secondaryToolbar = (Toolbar) content.findViewById(com.zendelix.alpeadriatrail.R.id.app_bar_end)
                .findViewById(com.zendelix.alpeadriatrail.R.id.toolbar);
        secondaryToolbar.setOnMenuItemClickListener(this::onMenuItemClick);

        searchProgress = (ProgressBar) content.findViewById(com.zendelix.alpeadriatrail.R.id.search_progress);

        String searchHint = getString(isRepositoryQuery
                ? com.zendelix.navigation.R.string.where_placeholder_MyPage
                : com.zendelix.navigation.R.string.search_placeholder);

        searchBar = (ExtendedSearchBar) content.findViewById(com.zendelix.alpeadriatrail.R.id.search_bar);
        if (ThemeUtils.isWideLayout(requireActivity()) && isSearchBarVisible()) {
            searchBar.setSearchBarMarginStart(DisplayUtils.dpToPx(requireContext(), 16f));
        }
        searchBar.setHint(searchHint);
        searchBar.setOnMenuItemClickListener(this::onMenuItemClick);

        if (isRepositoryQuery) {
            // Change search bar behaviour in mypage modules
            showSearchMenus();
            toolbar.setVisibility(View.VISIBLE);
            // With the bar hidden, updateSearchBarMenu mirrors the query into the toolbar title
            // and menu instead of the bar.
            searchBar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.VISIBLE);
        }

        searchView = (ExtendedSearchView) content.findViewById(com.zendelix.alpeadriatrail.R.id.search_view);
        searchView.setStatusBarSpacerEnabled(false);
        searchView.setHint(searchHint);
        // The bar-linked animations apply only when the bar is visible; otherwise the view is
        // opened by the toolbar's search item through searchView.show().
        searchView.setAnimatedNavigationIcon(searchBar.getVisibility() == View.VISIBLE);
        searchView.setMenuItemsAnimated(searchBar.getVisibility() == View.VISIBLE);

        if (searchBar.getVisibility() == View.VISIBLE) {
            searchView.setupWithSearchBar(searchBar);
        }

        searchView.getEditText().setOnEditorActionListener(this::onEditorAction);
        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suggestFragment != null) {
                    // Each keystroke refreshes suggestions with the view's chip, falling back to
                    // the stored chip if the view is gone.
                    suggestFragment.updateQuery(s.toString(),
                            searchView != null ? searchView.getSearchAreaChip() : searchState.getSearchAreaChip());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchView.addSearchAreaChipListener(this::onSearchChipChanged);
        searchView.addTransitionListener(this::onSearchViewTransition);

        boolean isFulltextSearch = getArguments() != null
                && getArguments().getBoolean("full_text_search_mode", false);
        // Full-text screens always start with the everywhere chip. A fresh instance also clears
        // the stored state, while a re-created one keeps it.
        if (isFulltextSearch) {
            if (savedInstanceState == null) {
                // Reset on freshly created instances
                searchState.reset();
            }
            searchState.setSearchAreaChip(SearchAreaChip.Everywhere.INSTANCE);
        }

        // Pulls the stored text into the bar and view. With false, the stored filter text is used
        // only when the current query is a filter; otherwise the text is cleared.
        clearSearchText();

        suggestFragment = (SuggestFragment) getChildFragmentManager().findFragmentByTag("suggest_fragment");
        // The suggestion child is reused by tag after re-creation. A new one always gets direct
        // text. Full-text mode adds recent searches with a search-type suggest query, other
        // non-repository screens add API suggestions, recents and the coordinate picker, and
        // repository screens get direct text only.
        if (suggestFragment == null) {
            List<SuggestSources.Source> sources = new ArrayList<>();

            sources.add(SuggestSources.Source.DIRECT_TEXT);
            SuggestQuery suggestQuery = null;

            if (isFulltextSearch) {
                sources.add(SuggestSources.Source.RECENT);
                suggestQuery = SuggestQuery.builder()
                        .type(Suggestion.Type.SEARCH)
                        .build();
            } else if (!isRepositoryQuery) {
                sources.add(SuggestSources.Source.API);
                sources.add(SuggestSources.Source.RECENT);
                sources.add(SuggestSources.Source.COORDINATE_PICKER);
            }

            suggestFragment = SuggestFragment.newInstance(sources, suggestQuery);
            // The add is committed only when isSafe allows; otherwise suggestFragment is assigned
            // but not attached.
            if (FragmentUtils.isSafe(this)) {
                getChildFragmentManager().beginTransaction()
                        .add(searchView.getSuggestionContainerId(), suggestFragment, "suggest_fragment").commit();
            }
        } else {
            suggestFragment = (SuggestFragment) getChildFragmentManager().findFragmentByTag("suggest_fragment");
        }

        // Changes caused by the suggestion child are ignored. When the last list entry pops on a
        // screen without a preset query, search mode ends and the list mode, chip, text, search
        // view, empty state and view model are all reset. The toolbar menus are rebuilt on every
        // change.
        getChildFragmentManager().addOnBackStackChangedListener(new BackStackListener(this) {
            @Override
            public void onBackStackChanged(String currentEntryName, String previousEntryName, int entryCount,
                    int previousEntryCount) {
                // Completely reset views when the children backstack reached its root
                if (entryCount == 0 && !hasRequestedType()) {
                    onSearchModeChanged(false);
                    setItemListMode();
                    resetSearchArea();
                    searchView.hide();
                    emptyStateView.clear();
                    emptyStateView.setVisibility(View.GONE);
                    searchViewModel.setQuery(getCurrentQuery());
                    searchViewModel.setSnippets(null);
                }

                withMapController(controller -> refreshToolbarFor(controller));
            }

            public final void refreshToolbarFor(MapBoxFragment.MapController controller) {
                refreshToolbar(controller.isOfflineSavingAvailable());
            }
        }.ignoringTag("suggest_fragment"));

        // The card starts in its start-search look; onSearchModeChanged later switches its text,
        // icon and colours between starting and ending a search.
        startSearchButton = createStatusCard(com.zendelix.navigation.R.string.StartSearch,
                com.zendelix.navigation.R.color.customer_colors__group_b,
                com.zendelix.navigation.R.color.customer_colors__group_b_text,
                com.zendelix.alpeadriatrail.R.drawable.ic_eye_group_b_24dp);
        // Opts this card out of forced dark mode, which exists from Android 10, so its colours
        // stay as set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startSearchButton.setForceDarkAllowed(false);
        }

        margin = createMarginParams(Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                new int[] {0, DisplayUtils.dpToPx(requireContext(), 12f), 0, 0});
        vg.addView(startSearchButton, margin);

        startSearchButton.setOnClickListener(this::onStartSearchClick);

        margin = createMarginParams(Gravity.CENTER, new int[] {0, 0, 0, 0});

        emptyStateView = new EmptyStateView(requireContext());
        emptyStateView.setAlpha(0.9F);
        emptyStateView.setVisibility(View.GONE);
        vg.addView(emptyStateView, margin);

        if (getResources().getBoolean(com.zendelix.navigation.R.bool.travel_guide__enabled)) {
            travelGuideCard = createStatusCard(0,
                    com.zendelix.navigation.R.color.oa_white,
                    com.zendelix.navigation.R.color.oa_black,
                    com.zendelix.alpeadriatrail.R.drawable.ic_book_black_24dp);

            // The text width is the screen width minus four times 56dp. For a 1080px screen at
            // density 3 that leaves 1080 - 672 = 408px.
            int padding = DisplayUtils.dpToPx(requireContext(), 56f);
            travelGuideCard.setTextMaxWidth(getResources().getDisplayMetrics().widthPixels
                    - Math.round(padding * 4.0F));

            margin = createMarginParams(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                    new int[] {0, 0, 0, DisplayUtils.dpToPx(requireContext(), 20f)});
            vg.addView(travelGuideCard, margin);

            travelGuideCard.setOnClickListener(this::onTravelGuideClick);
        }

        if (isRepositoryQuery && startSearchButton != null) {
            startSearchButton.setVisibility(View.GONE);
        }

        if (isRepositoryQuery && travelGuideCard != null) {
            travelGuideCard.setVisibility(View.GONE);
        }

        // Root screens opened for a module with a preset query hide both cards, since that query
        // is not meant to be replaced by a nearby search.
        if (isRootScreen() && getArguments() != null) {
            SnippetListFragment.ListConfig config = SnippetListFragment.configFromBundle(getArguments());

            // Hide it if the module has a preset query
            if (config.getQuery() != null) {
                if (startSearchButton != null) {
                    startSearchButton.setVisibility(View.GONE);
                }
                if (travelGuideCard != null) {
                    travelGuideCard.setVisibility(View.GONE);
                }
            }
        }

        TabLayout tabLayout = getTabLayout();
        if (tabLayout != null) {
            // The fragment listens to its own tab layout, so tab taps reach onTabSelected and
            // rebuild the toolbar menu.
            tabLayout.addOnTabSelectedListener(this);
        }

        return content;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start rebuilds the toolbar menus for the map's current offline saving state and
        // checks facility responsibility again.
        withMapController(this::refreshToolbarOnStart);
        refreshFacilityResponsible();
    }

    /** The map's facility button shows for a signed-in user who is responsible for facilities. */
    private void refreshFacilityResponsible() {
        // The answer arrives asynchronously, and a null response counts as not responsible. The
        // flag changes only when the value differs and the fragment is still attached, so repeated
        // starts with the same answer cause no further relayout.
        new OAX(requireContext()).cms().communityAddon().fetchResponsibleFacilityIds().async(ids -> {
            boolean responsible = ids != null && !ids.getIds().isEmpty();
            if (responsible != facilityResponsible && isAdded()) {
                facilityResponsible = responsible;
                onBackStackPopped();
            }
        });
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tabs tagged with a TabType switch the content. The second list tab clears the toolbar
        // menu and closes the search view. Other tabs restore the search menus, but only when the
        // toolbar has a menu, and then add the module's own menu from the arguments.
        if (tab.getTag() instanceof TabType) {
            onTabTypeSelected((TabType) tab.getTag());
        }
        if (tab.getTag() != null && tab.getTag().equals("ooi_list_second_fragment")) {
            if (this.toolbar.getMenu() != null) {
                this.toolbar.getMenu().clear();
            }
            searchView.hide();
        } else {
            if (this.toolbar.getMenu() != null) {
                this.toolbar.getMenu().clear();
                showSearchMenus();
            }
            int newMenuID = getArguments() != null ? getArguments().getInt("module_toolbar_menu_id", 0) : 0;
            if (newMenuID != 0) {
                this.toolbar.inflateMenu(newMenuID);
            }
        }
    }

    /**
     * Inflates the clear and search items, then updateSearchBarMenu decides which one is visible
     * from the current text and chip. Does nothing before the toolbar exists.
     */
    public final void showSearchMenus() {
        if (toolbar == null) {
            return;
        }

        toolbar.inflateMenu(com.zendelix.alpeadriatrail.R.menu.clear_menu);
        toolbar.inflateMenu(com.zendelix.alpeadriatrail.R.menu.search_menu);
        updateSearchBarMenu();
    }

    @Override
    public void onSearchModeChanged(boolean isInSearchMode) {
        super.onSearchModeChanged(isInSearchMode);
        updateProgressVisibility();

        withMapController(this::refreshToolbarAfterSave);

        Query q = getCurrentQuery();

        // The start-search card doubles as the end-search card. With a filter query active it
        // shows the end-search text on grey; otherwise it shows the start-search colours again.
        if (q != null && q.getType() == Query.Type.FILTER) {
            startSearchButton.setText(com.zendelix.navigation.R.string.EndSearch);
            startSearchButton.setTextColor(ContextCompat.getColor(requireContext(),
                    com.zendelix.navigation.R.color.oa_white));
            startSearchButton.setImageResource(com.zendelix.alpeadriatrail.R.drawable.ic_eye_closed_white_24dp);
            startSearchButton.setCardBackgroundColor(
                    ContextCompat.getColor(requireContext(), com.zendelix.alpeadriatrail.R.color.oa_gray_57));
        } else {
            startSearchButton.setText(com.zendelix.navigation.R.string.StartSearch);
            startSearchButton.setTextColor(ContextCompat.getColor(requireContext(),
                    com.zendelix.navigation.R.color.customer_colors__group_b_text));
            startSearchButton.setImageResource(com.zendelix.alpeadriatrail.R.drawable.ic_eye_group_b_24dp);
            startSearchButton.setCardBackgroundColor(ContextCompat.getColor(requireContext(),
                    com.zendelix.navigation.R.color.customer_colors__group_b));
        }
    }

    @Override
    public void onSubtitleChanged(String subtitle) {
        super.onSubtitleChanged(subtitle);

        // Whenever the search bar is visible, the subtitle that the parent handler may have set is
        // cleared again.
        if (searchBar != null && searchBar.getVisibility() == View.VISIBLE) {
            this.toolbar.setSubtitle("");
        }
    }

    @Override
    public void onFilterReset(Chip chip) {
        super.onFilterReset(chip);

        // After a filter chip is removed, the search view closes and the remaining filter is
        // written into the shared state, so later text syncs see it.
        if (searchView != null) {
            searchView.hide();
        }

        syncSearchState();

        updateProgressVisibility();
    }

    @Override
    public void setItemListMode() {
        // Without map filter support the list tab is forced active before the parent switches to
        // list mode.
        if (!isMapFilterEnabled()) {
            getNavigationState().setActive("item_list", true);
        }
        super.setItemListMode();
    }

    public final void resetSearchArea() {
        // A region chip is replaced by reset only for filter or missing queries; the text is
        // cleared either way.
        if ((getCurrentQuery() == null || getCurrentQuery().getType() == Query.Type.FILTER)
                && searchView.getSearchAreaChip() instanceof SearchAreaChip.Region) {
            searchView.changeSearchAreaChip(SearchAreaChip.Reset.INSTANCE);
        }

        searchSuggestedText(null);
    }

    /**
     * Dispatches on the action stored in the extras. Most branches return true. Unknown actions,
     * snippet display and the bounding-box trigger continue to the parent handler.
     */
    @Override
    public boolean onHandleIntent(Bundle extras) {
        String intentAction = extras.getString("intent_action");

        // Search request
        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intentAction)) {
            final String query = extras.getString("query");
            if (query != null && !query.isEmpty()) {
                // Posted to the content view so the search runs after pending layout.
                // searchForQuery sets searchPending and searches with the list displayed.
                getContentView().post(() -> searchForQuery(query));
            }
            return true;
        } else if ("android.intent.action.VIEW".equals(intentAction)) {
            String intentDataString = extras.getString("intent_action_data_string", "UTF-8");

            // The decoded link is checked for a location marker and for a camera position
            // separately, so one link can both show a snippet and move the camera.
            String dataString = URLDecoder.decode(intentDataString);

            if (dataString.contains("wt=")) {
                ApiLocation apiLocation = ActivityLauncher.parseLocation(dataString);
                if (apiLocation != null) {
                    OoiSnippet snippet = SnippetFactory.fromLocation(requireContext(), apiLocation);
                    getSearchModel().showSnippet(snippet, false);
                } else {
                    Toast.makeText(requireContext(),
                            com.zendelix.navigation.R.string.coordinate_link_wrong_format,
                            Toast.LENGTH_SHORT).show();
                }
            }

            CameraPosition cameraPosition = ActivityLauncher.parseCameraPosition(dataString);
            if (cameraPosition != null) {
                withMapController(controller -> moveCamera(cameraPosition, controller));
            }
            return true;
        } else if ("com.zendelix.FORWARDED_TO_NAVIGATION_BAR_VIEW_MENU_ITEM".equals(intentAction)) {
            SnippetListFragment.ListConfig config = SnippetListFragment.configFromBundle(extras);
            Query q = config.getQuery();

            if (q != null && q.getType() == Query.Type.FILTER) {
                FilterQueryX filterQuery = ((FilterQueryHolder) q).getFilterQuery();
                String tab;

                // The first requested navigation tab wins; without one the active tab is kept. The
                // filter is stored before it is applied, so the later syncSearchText shows its
                // text.
                List<TabType> tabs = TabbedFragment.readTabs(extras, "navigation_view_items");
                if (tabs != null && !tabs.isEmpty()) {
                    tab = tabs.get(0).getNavigationItem();
                } else {
                    tab = getNavigationState().getActiveTab();
                }

                if (filterQuery != null) {
                    searchState.setFilterQuery(filterQuery);
                }
                applyFilter(filterQuery, tab, true);
            }

            return true;
        } else if ("com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION".equals(intentAction)) {

            clearSelection();
            // Popping everything clears the whole child back stack, which ends any running search,
            // before the search view opens.
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            searchView.show();

            return true;
        } else if ("com.zendelix.showcase.OPEN_DOWNLOAD_NEW_MAP_ACTION".equals(intentAction)) {
            clearSelection();
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // On tablets the download items live in the secondary toolbar. The inactive item is
            // preferred over the active one, and the tap goes through the same handler a user
            // click would.
            Toolbar activeToolbar = isTablet() && secondaryToolbar != null
                    ? secondaryToolbar
                    : toolbar;
            Menu menu = activeToolbar.getMenu();
            MenuItem menuItem = null;
            if (menu != null) {
                menuItem = menu.findItem(com.zendelix.alpeadriatrail.R.id.item_download_inactive);
            }
            if (menuItem == null) {
                menuItem = menu != null
                        ? menu.findItem(com.zendelix.alpeadriatrail.R.id.item_download)
                        : null;
            }

            if (menuItem != null) {
                onMenuItemClick(menuItem);
            }
            return true;
        } else if ("com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION".equals(intentAction)) {
            if (searchView != null && searchView.isShowing()) {
                searchView.hide();
            }

            // When the list tab is active, the map is switched off before the parent shows the
            // snippet.
            boolean showInList = getNavigationState().isActive("item_list");
            if (showInList) {
                getNavigationState().setActive("navigation_item_map", false);
            }

            return super.onHandleIntent(extras);
        } else if ("com.zendelix.showcase.ACTION_TRIGGER_BBOX_SEARCH".equals(intentAction)) {
            triggerSearch(true);
        } else if ("trigger_dialogs_at_appstart".equals(intentAction)) {
            getNavigator().showStartDialogs();
            return true;
        } else if ("com.zendelix.showcase.SHOW_ROUTE_SEARCH".equals(intentAction)) {
            withMapController(controller -> routeSearch(extras, controller));
            return true;
        }

        return super.onHandleIntent(extras);
    }

    /**
     * After the tutorial wizard closes, a nearby search starts once the map reports ready.
     */
    public final void bindMapCamera() {
        withMapController(mapController -> bindBoundsSearch(mapController));
    }

    public final void bindBoundsSearch(MapBoxFragment.MapController mapController) {
        mapController.runWhenReady(this::triggerBboxSearch);
    }

    /**
     * The access check is asynchronous, so menus are added only once it answers, after
     * refreshToolbar has cleared them.
     */
    public final void updateMenusForCamera(boolean offlineSavingAvailable, MapBoxFragment.MapController mapController) {
        DialogUtils.requestOfflineAccess(this,
                hasAccess -> updateMenus(offlineSavingAvailable, mapController, hasAccess));
    }

    /**
     * An available offline save gets the active download menu. Otherwise the inactive menu appears
     * only when an offline map exists and access is possible through pro access, purchases, the
     * map's own offline access, or the destination and offline build flags together. Tablets use
     * the secondary toolbar; phones use the main one and restore the search menus first when the
     * bar is hidden.
     */
    public final Unit updateMenus(boolean offlineSavingAvailable, MapBoxFragment.MapController mapController,
            Boolean hasAccess) {
        if (isTablet()) {
            if (offlineSavingAvailable) {
                secondaryToolbar.inflateMenu(com.zendelix.alpeadriatrail.R.menu.map_download_menu);
                secondaryToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
            } else if (mapController.isOfflineMapAvailable() && (hasAccess
                    || FeatureChecker.isPurchaseEnabled(requireContext())
                    || mapController.hasOfflineAccess()
                    || (getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled)
                    && getResources().getBoolean(com.zendelix.navigation.R.bool.offline__enabled)))) {

                secondaryToolbar.inflateMenu(com.zendelix.alpeadriatrail.R.menu.map_download_menu_inactive);
                secondaryToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
            }
        } else {
            if (offlineSavingAvailable) {
                if (searchBar.getVisibility() == View.GONE) {
                    showSearchMenus();
                }
                toolbar.inflateMenu(com.zendelix.alpeadriatrail.R.menu.map_download_menu);
                updateBarLayout();
            } else if (mapController.isOfflineMapAvailable() && (hasAccess
                    || FeatureChecker.isPurchaseEnabled(requireContext())
                    || mapController.hasOfflineAccess()
                    || (getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled)
                    && getResources().getBoolean(com.zendelix.navigation.R.bool.offline__enabled)))) {

                if (searchBar.getVisibility() == View.GONE) {
                    showSearchMenus();
                }

                // Toolbar menus changed, so the layout needs to update
                toolbar.inflateMenu(com.zendelix.alpeadriatrail.R.menu.map_download_menu_inactive);
                updateBarLayout();
            }
        }

        return Unit.INSTANCE;
    }

    /**
     * Handles each camera stop: zoom and bounds are recorded, the nearest region is updated, and a
     * zoom change triggers relayout. Only after a gesture, on the map tab, with no snippet shown
     * or selected, is the query re-run on the visible box. Filters take the box directly;
     * repository queries only when they carry a filter and the second list is not on top. The view
     * model receives the box after every gesture-driven stop.
     */
    public final void onCameraMoved(MapBoxFragment.MapController controller) {
        // Zoom 11.4 after lastZoom 12 rounds to 11 and counts as a change, while 12.3 rounds to 12
        // and does not.
        boolean zoomChanged = (int) Math.round(controller.getZoom()) != lastZoom;

        lastZoom = (int) Math.round(controller.getZoom());
        lastBoundingBox = controller.getVisibleBounds();
        updateNearestRegion(lastBoundingBox);

        BaseFragment.Updater updater = getUpdater();
        if (zoomChanged && updater != null) {
            updater.update();
        }

        if (cameraMoved) {
            cameraMoved = false;
            Query q = getCurrentQuery();
            if ("navigation_item_map".equals(getNavigationState().getActiveTab())
                    && !isSnippetShown()
                    && q != null
                    && !getSearchModel().hasSelectedSnippet()) {

                if (q.getType() == Query.Type.FILTER) {
                    FilterQueryX fq = ((FilterQueryHolder) q).getFilterQuery();

                    // Switch from "everywhere" to the visible area
                    if (searchState.getSearchAreaChip() == SearchAreaChip.Everywhere.INSTANCE) {
                        searchState.setSearchAreaChip(SearchAreaChip.Reset.INSTANCE);
                    }

                    fq = fq.newBuilder().boundingBox(lastBoundingBox).build();
                    applyFilter(fq, getNavigationState().getActiveTab());
                } else if (q.getType() == Query.Type.REPOSITORY_QUERY
                        && (getTopFragment() == null
                        || !Objects.equals(getTopFragment().getTag(), "ooi_list_second_fragment"))) {
                    RepositoryQuery query = ((RepositoryQueryHolder) q).getRepositoryQuery();
                    if (query != null && query.mFilterQuery != null) {
                        query = query.newBuilder()
                                .filterQuery(query.mFilterQuery.newBuilder()
                                        .boundingBox(lastBoundingBox)
                                        .build())
                                .build();

                        // Switch from "everywhere" to the visible area
                        if (searchState.getSearchAreaChip() == SearchAreaChip.Everywhere.INSTANCE) {
                            searchState.setSearchAreaChip(SearchAreaChip.Reset.INSTANCE);
                        }

                        applyRepositoryQuery(query, getNavigationState().getActiveTab());
                    }
                }
            }

            searchViewModel.setBoundingBox(lastBoundingBox);
        }
    }

    /** The project's regions, loaded through the SDK at the first camera stop. */
    @Nullable
    private List<OoiSnippet> projectRegions;

    /**
     * The project's region (loaded through the SDK) whose box center lies nearest to the center of
     * [visible] becomes the search model's nearest region, for the travel guide card.
     */
    private void updateNearestRegion(BoundingBox visible) {
        if (projectRegions == null) {
            // Loaded once; a failed load is tried again at the next camera stop.
            new OAX(requireContext()).search().search(FilterQueryX.builder().set("type", "region").build()).async(regions -> {
                // The callback may arrive after the fragment is detached, and then nothing is set.
                // On success it recurses with the latest visible box, not with the box passed in
                // earlier.
                if (!isAdded()) return;
                if (regions == null) {
                    searchViewModel.setNearestRegion(null);
                    return;
                }
                projectRegions = regions;
                updateNearestRegion(lastBoundingBox);
            });
            return;
        }
        GeoRegion nearest = null;
        // Each region's box is built from all of its coordinates. The first region is taken, then
        // replaced only by one whose box center is strictly closer to the visible center, so ties
        // keep the earlier region. An empty region list sets null.
        for (OoiSnippet region : projectRegions) {
            List<ApiLocation> corners = new ArrayList<>();
            for (CoordinatesItem c : ((Ooi) region).getCoordinates()) corners.add(ApiLocation.builder().latitude(c.getLat()).longitude(c.getLng()).build());
            BoundingBox box = BoundingBox.builder().points(corners).build();
            if (nearest == null || box.getCenter().distanceTo(visible.getCenter()) < nearest.getBbox().getCenter().distanceTo(visible.getCenter())) {
                nearest = GeoRegion.builder().id(region.getId()).title(region.getTitle()).bbox(box).build();
            }
        }
        searchViewModel.setNearestRegion(nearest);
    }

    /**
     * Rebuilds both toolbar menus from scratch, and only while attached. Repository queries use
     * the module menu (the secondary toolbar on tablets); root screens not showing the map, or a
     * shown snippet, get the search menus; everything else gets download menus for the map's
     * offline state.
     */
    public final void refreshToolbar(boolean offlineSavingAvailable) {
        if (!isAdded() || isDetached()) {
            return;
        }
        if (this.secondaryToolbar.getMenu() != null) {
            this.secondaryToolbar.getMenu().clear();
        }
        if (this.toolbar.getMenu() != null) {
            this.toolbar.getMenu().clear();
        }

        updateBarLayout();

        Fragment topFragment = getTopFragment();
        Query q = getCurrentQuery();

        if (q != null && q.getType() == Query.Type.REPOSITORY_QUERY) {
            int toolbarMenuID = getArguments() != null
                    ? getArguments().getInt("module_toolbar_menu_id", 0)
                    : 0;

            if (isTablet()) {
                if (toolbarMenuID != 0) {
                    this.secondaryToolbar.inflateMenu(toolbarMenuID);
                }
                this.secondaryToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
            } else {
                if (topFragment != null && topFragment.getTag() != null) {
                    if (topFragment.getTag().equals("ooi_list_second_fragment")) {
                        searchView.hide();
                    } else {
                        if (searchBar.getVisibility() == View.GONE) {
                            showSearchMenus();
                        }
                        if (toolbarMenuID != 0) {
                            this.toolbar.inflateMenu(toolbarMenuID);
                        }
                    }
                }
                updateBarLayout();
            }
        } else if ((isRootScreen() && !getNavigationState().isActive("navigation_item_map")) || isSnippetShown()) {
            if (searchBar.getVisibility() == View.GONE) {
                showSearchMenus();
            }
        } else {
            withMapController(controller -> updateMenusForCamera(offlineSavingAvailable, controller));
        }
    }

    @Override
    public void updateBarLayout() {
        // A fixed-width theme gives the bar the theme width plus its end margin; otherwise the bar
        // spans its parent.
        super.updateBarLayout();

        if (searchBar != null) {
            if (ThemeUtils.hasFixedSearchBarWidth(requireContext())) {
                ViewKt.updateLayoutParams(searchBar, this::setFixedWidth);
            } else {
                ViewKt.updateLayoutParams(searchBar, (ViewGroup.LayoutParams params) -> {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    return Unit.INSTANCE;
                });
            }
        }
    }

    public final Unit setFixedWidth(ViewGroup.LayoutParams params) {
        int barEndMargin = searchBar.getSearchBarMarginEnd();
        params.width = ThemeUtils.getSearchBarWidth(requireContext()) + barEndMargin;
        return Unit.INSTANCE;
    }

    public final void refreshToolbarAfterSave(MapBoxFragment.MapController controller) {
        refreshToolbar(controller.isOfflineSavingAvailable());
    }

    public final void refreshToolbarOnStart(MapBoxFragment.MapController controller) {
        refreshToolbar(controller.isOfflineSavingAvailable());
    }

    public final void onDownloadActive(MapBoxFragment.MapController controller) {
        DialogUtils.requestOfflineAccess(this,
                hasAccess -> handleDownloadOffline(controller, hasAccess));
    }

    /**
     * Access through the map, pro status or the destination and offline build flags allows
     * downloading. While the save service runs, the downloads screen opens; otherwise the
     * selection clears, the list gives way to the map, and the save dialog opens under the tag
     * that onMapEvent checks. Without an offline map, a toast shows 80dp below the top. Without
     * access, the paywall shows where purchases exist.
     */
    public final Unit handleDownloadOffline(MapBoxFragment.MapController controller, Boolean hasAccess) {
        if (controller.hasOfflineAccess()
                || hasAccess
                || (getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled)
                && getResources().getBoolean(com.zendelix.navigation.R.bool.offline__enabled))) {
            if (controller.isOfflineMapAvailable()) {
                if (SaveOfflineService.isRunning()) {
                    if (getContext() != null) {
                        getContext().startActivity(DownloadIntents.downloadsIntent(getContext()));
                    }
                } else {
                    clearSelection();
                    if (getNavigationState().isActive("item_list")) {
                        getNavigationState().setActive("navigation_item_map", false);
                    }
                    showDialog(OfflineDownloadFragment.newInstance(), "map_saving_dialog_fragment");
                }
            } else {
                Toast toast = Toast.makeText(requireContext(),
                        com.zendelix.navigation.R.string.map_download_not_available,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, DisplayUtils.dpToPx(requireContext(), 80f));
                toast.show();
            }
        } else if (FeatureChecker.isPurchaseEnabled(requireContext())) {
            Screens.showPaywall(this, new DetailAction.Target(Screens.Target.SAVE_OFFLINE));
        } else {
            LogUtils.warn(getClass()
                            .getName(),
                    "Users should not have the UI option to download items, please check this!");
        }

        return Unit.INSTANCE;
    }

    public final void onDownloadInactive(MapBoxFragment.MapController controller) {
        DialogUtils.requestOfflineAccess(this, hasAccess -> handleDownloadResult(controller, hasAccess));
    }

    /**
     * The inactive item only informs. With access it asks the user to zoom in when an offline map
     * exists, and says downloads are unavailable when none does; without access the paywall shows
     * where purchases exist.
     */
    public final Unit handleDownloadResult(MapBoxFragment.MapController controller, Boolean hasAccess) {
        if (controller.hasOfflineAccess()
                || hasAccess
                || (getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled)
                && getResources().getBoolean(com.zendelix.navigation.R.bool.offline__enabled))) {
            if (controller.isOfflineMapAvailable()) {
                Toast toast = Toast.makeText(getContext(),
                        com.zendelix.navigation.R.string.alert_offline_download_zoom,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, DisplayUtils.dpToPx(requireContext(), 80f));
                toast.show();
            } else {
                Toast toast = Toast.makeText(requireContext(),
                        com.zendelix.navigation.R.string.map_download_not_available,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, DisplayUtils.dpToPx(requireContext(), 80f));
                toast.show();
            }
        } else if (FeatureChecker.isPurchaseEnabled(requireContext())) {
            Screens.showPaywall(this, new DetailAction.Target(Screens.Target.SAVE_OFFLINE));
        } else {
            LogUtils.warn(getClass()
                            .getName(),
                    "Users should not have the UI option to download items, please check this!");
        }

        return Unit.INSTANCE;
    }

    public final void triggerBboxSearch() {
        triggerSearch(true);
    }

    /**
     * True when the fragment's arguments carry a preset query, as on module screens; the
     * back-stack listener then skips its full reset.
     */
    public final boolean hasRequestedType() {
        SnippetListFragment.ListConfig config = SnippetListFragment.configFromBundle(getArguments());
        return config.getQuery() != null;
    }

    /**
     * Two repository queries always match. Two filters match when both type sets are null or
     * equal, so {TOUR} against {TOUR} is true and {TOUR} against null is false. Any other pairing
     * is false.
     */
    public final boolean isSameQuery() {
        Query currentQuery = getCurrentQuery();
        Query argumentQuery = SnippetListFragment.configFromBundle(getArguments()).getQuery();

        if (currentQuery != null
                && currentQuery.getType() == Query.Type.REPOSITORY_QUERY
                && argumentQuery != null
                && argumentQuery.getType() == Query.Type.REPOSITORY_QUERY) {
            return true;
        }

        if (currentQuery != null
                && currentQuery.getType() == Query.Type.FILTER
                && argumentQuery != null
                && argumentQuery.getType() == Query.Type.FILTER) {
            FilterQueryX argumentFilterQuery = ((FilterQueryHolder) argumentQuery).getFilterQuery();
            FilterQueryX filterQuery = ((FilterQueryHolder) currentQuery).getFilterQuery();

            if (argumentFilterQuery != null && filterQuery != null) {

                Set<SearchType> argumentTypes = argumentFilterQuery.getTypes();
                Set<SearchType> filterTypes = filterQuery.getTypes();

                return (argumentTypes == null && filterTypes == null)
                        || (argumentTypes != null && argumentTypes.equals(filterTypes));
            }
        }

        return false;
    }

    public final boolean isMapFilterEnabled() {
        return isMapFilterActive(true);
    }

    public final boolean isMapFilterActive(boolean defaultValue) {
        Query q = getCurrentQuery();
        if (q != null && q.getType() == Query.Type.FILTER) {
            return supportsMapFilter(((FilterQueryHolder) q).getFilterQuery(), defaultValue);
        }
        return defaultValue;
    }

    /**
     * Checks the filter of a filter query, or the inner filter of a repository query, for a
     * bounding box; the no-results text on the map tab depends on it.
     */
    public final boolean hasBoundingBoxFilter() {
        Query q = getCurrentQuery();
        if (q != null && q.getType() == Query.Type.FILTER) {
            FilterQuery fq = ((FilterQueryHolder) q).getFilterQuery();
            return fq != null && fq.getBoundingBox() != null;
        } else if (q != null && q.getType() == Query.Type.REPOSITORY_QUERY) {
            FilterQuery fq = ((RepositoryQueryHolder) q).getRepositoryQuery().mFilterQuery;
            return fq != null && fq.getBoundingBox() != null;
        }

        return false;
    }

    /**
     * Decides whether the map should fit to the query's area. Without a box or region in the
     * filter the parent's result stands. With one, the parent's box is returned only when it lies
     * outside the visible map; it returns null when the box overlaps the view, when the parent
     * gives none, or when no visible bounds are known.
     */
    @Override
    public BoundingBox computeBoundingBox(PagerData<OoiSnippet> pagerData) {
        Query q = getCurrentQuery();
        FilterQuery query = null;

        if (q != null && q.getType() == Query.Type.FILTER) {
            query = ((FilterQueryHolder) q).getFilterQuery();
        } else if (q != null && q.getType() == Query.Type.REPOSITORY_QUERY) {
            query = ((RepositoryQueryHolder) q).getRepositoryQuery().mFilterQuery;
        }

        if (query == null) {
            // Only apply map bounds when we have a filter query
            return super.computeBoundingBox(pagerData);
        } else {
            if (query.getBoundingBox() == null && (query.getRegions() == null || query.getRegions().isEmpty())) {
                // Only apply the filter if either a bounding box or a region is given
                return super.computeBoundingBox(pagerData);
            }
        }

        BoundingBox bboxFromQuery = super.computeBoundingBox(pagerData);
        if (bboxFromQuery == null) {
            return null;
        }

        // The reference holds the controller only if withMapController invokes the callback before
        // returning; otherwise it stays empty and no visible bounds are known.
        AtomicReference<MapBoxFragment.MapController> returnedController = new AtomicReference<>();
        withMapController(returnedController::set);

        MapBoxFragment.MapController mapController = returnedController.get();
        BoundingBox currentMapBBox = mapController != null ? mapController.getVisibleBounds() : null;

        if (currentMapBBox != null && !currentMapBBox.intersects(bboxFromQuery)) {
            // Region is not in current view, so we only search on the region now
            return super.computeBoundingBox(pagerData);
        }

        return null;
    }

    public final void searchInMap(boolean displayList) {
        // Ignored when isSafe fails; otherwise the search runs once the map controller is
        // available.
        if (!FragmentUtils.isSafe(this)) {
            return;
        }

        withMapController(controller -> runSearch(displayList, controller));
    }

    /**
     * With displayList true, text and chip come from the search view; with false, the stored
     * filter text and chip are used. Without a missing query, the chip scopes a fresh filter that
     * is added to history. Filter and repository queries take the view's text and chip, and an
     * incompatible chip invalidates the model's search area. The search layout is refreshed in
     * every case.
     */
    public final void runSearch(boolean displayList, MapBoxFragment.MapController mapController) {
        Query q = getCurrentQuery();
        String searchQuery = displayList
                ? searchView.getText().toString()
                : searchState.getFilterQuery().getQuery();

        SearchAreaChip searchAreaChip = displayList ? searchView.getSearchAreaChip() : null;
        if (searchAreaChip == null) {
            searchAreaChip = searchState.getSearchAreaChip();
        }

        AppSettings appSettings = OAApplication.getSettings(getContext());

        // Settings are asked to consume the text only while a search is pending, because the check
        // short-circuits; a consumed text is not searched.
        if (!searchPending || (appSettings != null && appSettings.consumeQuery(searchQuery, this))) {
            clearSearchText();
        } else {
            if (q == null) {
                searchState.setSearchAreaChip(searchAreaChip);

                FilterQueryX customQuery = searchAreaChip.apply(mapController, FilterQueryX.builder()
                        .query(searchQuery)
                        .build());

                SearchHistory.getInstance(requireContext())
                        .add(customQuery.getQuery());

                applyFilter(customQuery, getNavigationState().getActiveTab());
            } else if (q.getType() == Query.Type.FILTER
                    && ((FilterQueryHolder) q).getFilterQuery() != null) {
                searchState.setSearchAreaChip(searchAreaChip);

                FilterQueryX customQuery = ((FilterQueryHolder) q).getFilterQuery();

                // Clear the search area when it doesn't fit the selected types
                if (!searchAreaChip.isCompatible(customQuery)) {
                    getSearchModel().invalidateSearchArea();
                }

                customQuery = customQuery.newBuilder()
                        .query(searchView.getText().toString())
                        .build();

                customQuery = searchAreaChip.apply(mapController, customQuery);

                if (FilterUtils.isSame(customQuery, ((FilterQueryHolder) q).getFilterQuery())) {
                    SearchHistory.getInstance(requireContext())
                            .add(customQuery.getQuery());

                    applyFilter(customQuery, getNavigationState().getActiveTab());
                }
            } else if (q.getType() == Query.Type.REPOSITORY_QUERY) {
                searchState.setSearchAreaChip(searchAreaChip);

                RepositoryQuery repositoryQuery = ((RepositoryQueryHolder) q).getRepositoryQuery();
                FilterQueryX customQuery = repositoryQuery.mFilterQuery;

                if (customQuery != null) {
                    // Clear the search area when it doesn't fit the selected types
                    if (!searchAreaChip.isCompatible(customQuery)) {
                        getSearchModel().invalidateSearchArea();
                    }

                    customQuery = searchAreaChip.apply(mapController, customQuery.newBuilder()
                            .query(searchView.getText().toString())
                            .build());

                    if (FilterUtils.isSame(customQuery, repositoryQuery.mFilterQuery)) {
                        repositoryQuery = repositoryQuery.newBuilder()
                                .filterQuery(customQuery)
                                .build();

                        applyRepositoryQuery(repositoryQuery, getNavigationState().getActiveTab());
                    }
                }
            }
        }

        refreshSearchLayout();
    }

    @Override
    public void refreshSearchLayout() {
        // An open search view hides the bottom bar. Non-root screens show it again, and root
        // screens defer to the parent.
        if (searchView != null && searchView.isShowing()) {
            setBottomBarVisible(false);
        } else {
            if (!isRootScreen()) {
                setBottomBarVisible(true);
            } else {
                super.refreshSearchLayout();
            }
        }
    }

    /**
     * Only a selected region snippet yields an id; computeLayoutInsets uses it to keep the
     * start-search card visible.
     */
    public final String getRegionSnippetId() {
        OoiSnippet snippet = getSelectedSnippet();
        if (snippet != null && snippet.getType() == OoiType.REGION) {
            return snippet.getId();
        }

        return null;
    }

    /**
     * Only full-text screens with a filter query change the header. The go-to-map action appears
     * when the filter supports the map with a false default, so multi-type and untyped filters get
     * no action; otherwise the action is removed.
     */
    public final void updateListHeader(SnippetListFragment listFragment) {
        ListHeader header = listFragment != null ? (SnippetListHeader) listFragment.getListHeader() : null;
        if (header == null) {
            return;
        }

        Query q = getCurrentQuery();
        if (q != null && q.getType() == Query.Type.FILTER) {
            FilterQueryX filterQuery = ((FilterQueryHolder) q).getFilterQuery();
            if (filterQuery == null) {
                return;
            }

            if (getArguments() != null && getArguments().getBoolean("full_text_search_mode", false)) {
                if (isMapFilterActive(false)) {
                    header.setActionButton(getString(com.zendelix.navigation.R.string.search_button_gotomap),
                            com.zendelix.alpeadriatrail.R.drawable.ic_map,
                            view -> onGoToMapClick(filterQuery, view), false, true);
                } else {
                    header.setActionButton(null, 0, null, false, true);
                }
            }
        }
    }

    /**
     * Builds a map search for the filter and forwards its arguments as the forwarded-menu-item
     * intent to the search destination, whose onHandleIntent branch applies the filter. If that
     * navigation fails, the new fragment is pushed instead.
     */
    public final void onGoToMapClick(FilterQueryX filterQuery, View view) {
        MapSearchFragment fragment = Screens.newMapSearch(null, filterQuery);
        Bundle arguments = fragment.getArguments();

        Intent intent = null;
        if (arguments != null) {
            intent = new Intent("com.zendelix.FORWARDED_TO_NAVIGATION_BAR_VIEW_MENU_ITEM");
            intent.putExtras(arguments);
        }

        if (!getNavigator().navigateTo(NavTarget.SEARCH, intent)) {
            getNavigator().push(fragment, null);
        }
    }

    /**
     * With enable true, or with no active filter, an online device searches the stored filter
     * scoped by the stored chip, with the translation preference, on the map tab; offline shows an
     * alert. With enable false and an active filter the search ends: the selection clears and
     * every child entry is popped, which fires the back-stack reset.
     */
    public final void applyNearbyFilter(boolean enable, MapBoxFragment.MapController controller) {
        Query query = getCurrentQuery();
        if (query == null || query.getType() != Query.Type.FILTER || enable) {
            if (NetworkUtils.isOnline(requireContext())) {
                Analytics.trackSearchArea(null);

                FilterQueryX filter = searchState.getFilterQuery();
                filter = searchState.getSearchAreaChip()
                        .apply(controller, filter);

                if (isSnippetShown()) {
                    clearSelection();
                }
                applyFilter(filter, "navigation_item_map", true);
            } else {
                showDialog(AlertDialogFragment.builder()
                        .message(getString(com.zendelix.navigation.R.string.alert_offline_text))
                        .title(getString(com.zendelix.navigation.R.string.alert_offline_head))
                        .positiveText(getString(com.zendelix.navigation.R.string.ok))
                        .cancelable(true)
                        .dismissOnTouch(true)
                        .build(), null);
            }
        } else {
            clearSelection();
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public final void start3dFlight(MapFragment mapFragment, MapBoxFragment.MapController controller) {
        // Use the center of the map
        final ApiLocation location = controller.getVisibleBounds()
                .getCenter();

        // The center of the visible map must lie inside the project region, or a toast shows and
        // nothing opens.
        if (RegionUtils.isOutsideProjectRegion(getContext(), location)) {
            Toast.makeText(getContext(), com.zendelix.navigation.R.string.alert_not_in_project_region,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Destination builds open the flight directly; other builds check 3D access first and show
        // the paywall without it.
        if (getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled)) {
            mapFragment.getNavigator()
                    .push(FlightRequests.create3dFlight(controller.getZoom(),
                            LocationUtils.toLatLng(location),
                            getString(com.zendelix.navigation.R.string.label_3d_mode)),
                            null);
        } else {
            DialogUtils.request3dAccess(mapFragment,
                    hasAccess -> openMap3dDialog(mapFragment, controller, location, hasAccess));
        }
    }

    public final Unit openMap3dDialog(MapFragment mapFragment, MapBoxFragment.MapController controller,
            ApiLocation location, Boolean hasAccess) {
        if (hasAccess) {
            mapFragment.getNavigator()
                    .push(FlightRequests.create3dFlight(controller.getZoom(),
                            LocationUtils.toLatLng(location),
                            getString(com.zendelix.navigation.R.string.label_3d_mode)),
                            null);
        } else {
            Screens.showPaywall(mapFragment, new DetailAction.Target(Screens.Target.MAP_3D_MODE));
        }

        return null;
    }

    public final void triggerSearch(boolean enable) {
        // Passes the flag on as applyNearbyFilter's enable, where true starts a nearby search and
        // false ends an active filter search.
        withMapController(controller -> applyNearbyFilter(enable, controller));
    }

    public final void syncSearchState() {
        // Writes the current query into the shared state, or submits it when it is a repository
        // query.
        persistFilter(getCurrentQuery());
    }

    /**
     * Copies the stored state into the views. Region chips are restored for filter and missing
     * queries. Repository queries drop the chip and show their own filter text; filters, or any
     * query when updateSearchAreaChip is true, show the stored filter text, and anything else
     * clears the text. Full-text screens always drop the chip.
     */
    public final void syncSearchText(boolean updateSearchAreaChip) {
        Query q = getCurrentQuery();
        if ((q == null || getCurrentQuery().getType() == Query.Type.FILTER)
                && searchView != null
                && searchState.getSearchAreaChip() instanceof SearchAreaChip.Region) {
            searchView.setSearchAreaChip(searchState.getSearchAreaChip());
        }

        FilterQuery query = null;
        if (q != null && q.getType() == Query.Type.REPOSITORY_QUERY) {
            RepositoryQuery repositoryQuery = ((RepositoryQueryHolder) q).getRepositoryQuery();
            query = repositoryQuery != null ? repositoryQuery.mFilterQuery : null;
            if (searchView != null) {
                searchView.setSearchAreaChip(null);
            }
        } else if (updateSearchAreaChip || (q != null && q.getType() == Query.Type.FILTER)) {
            query = searchState.getFilterQuery();
        }

        searchSuggestedText(query != null ? query.getQuery() : null);

        if (getArguments() != null && getArguments().getBoolean("full_text_search_mode", false)) {
            // Global fulltext search should always reset the search chip when switching screens
            searchView.setSearchAreaChip(null);
        }
    }

    public final void clearSearchText() {
        syncSearchText(false);
    }

    /**
     * Filters are kept in the shared state, and repository queries are submitted through the sync
     * query factory. A null query, or a holder without an inner query, changes nothing.
     */
    public final void persistFilter(Query query) {

        if (query != null && query.getType() == Query.Type.FILTER) {
            FilterQueryX filter = ((FilterQueryHolder) query).getFilterQuery();
            if (filter != null) {
                searchState.setFilterQuery(filter);
            }
        } else if (query != null && query.getType() == Query.Type.REPOSITORY_QUERY) {
            RepositoryQuery rq = ((RepositoryQueryHolder) query).getRepositoryQuery();
            if (rq != null) {
                SyncQueryFactory.from(requireContext())
                        .submit(rq);
            }
        }
    }

    /**
     * Central apply step. Without a list child, a new one is added to the back stack, so back
     * undoes the first search; pending transactions run so the list exists before search mode
     * reads it. Later searches rewrite and reload the existing list unless its state is saved.
     * Then the tab, search mode, layout, persisted state and text follow.
     */
    public final void applyBrowseQuery(Query query, String tab) {
        if (!FragmentUtils.isSafe(this)) {
            return;
        }

        searchView.hide();
        searchSuggestedText(null);

        SnippetListFragment listFragment = getListFragment();
        if (listFragment == null) {
            SnippetListFragment newListFragment = SnippetListFragment.newConfig().query(query).build();
            newListFragment.setEnterTransition(new Fade());
            bindListFragment(newListFragment);
            getChildFragmentManager().beginTransaction()
                    .add(com.zendelix.alpeadriatrail.R.id.fragment_container_list, newListFragment,
                            "ooi_list_fragment")
                    .addToBackStack(null).commit();
            // The list is in place before the search mode below reads its query.
            getChildFragmentManager().executePendingTransactions();
        } else {
            Bundle arguments = listFragment.getArguments();
            // After state is saved the arguments cannot change, so the list keeps its old query
            // while the rest of this method still persists and shows the new one.
            if (arguments != null && !listFragment.isStateSaved()) {
                arguments.putAll(SnippetListFragment.newConfig().query(query).toBundle());
                listFragment.setArguments(arguments);
                bindListFragment(listFragment);
                listFragment.reload();
            }
        }

        if (!getNavigationState().isActive(tab)) {
            getNavigationState().setActive(tab, true);
        }

        onSearchModeChanged(true);

        BaseFragment.Updater updater = getUpdater();
        if (updater != null) {
            updater.update();
        }

        persistFilter(query);
        syncSearchText(true);
    }

    @Override
    public void onSearchTypeChanged(SearchTypeSelector typeSelector, Query browseQuery) {
        // Switching to a type without map placement drops the region and bounding box, and the
        // rebuilt holder keeps the old title and sort order.
        if (browseQuery.getType() == Query.Type.FILTER) {
            FilterQueryHolder q = (FilterQueryHolder) browseQuery;
            if (!supportsMapFilter(q.getFilterQuery())) {
                // Clear all region filters, if the type changed here on MapSearch
                FilterQueryX filterQuery = q.getFilterQuery();
                q = new FilterQueryHolder(filterQuery.newBuilder()
                        .region(null)
                        .boundingBox(null)
                        .build());
                q.setTitle(browseQuery.getTitle());
                q.setSortOrder(browseQuery.getSortOrder());

                super.onSearchTypeChanged(typeSelector, q);
            } else {
                super.onSearchTypeChanged(typeSelector, browseQuery);
            }
        } else {
            super.onSearchTypeChanged(typeSelector, browseQuery);
        }

        syncSearchState();
    }

    public final void searchForQuery(@Nullable final String query) {
        // Pending is set before the text, so searchInMap(true) reads this text from the view and
        // applies it.
        searchPending = true;
        searchSuggestedText(query);

        searchInMap(true);
    }

    public final void searchSuggestedOoi(@NonNull final OoiSuggestion suggestion) {
        searchSuggestedText(suggestion.getTitle());
    }

    /**
     * The pending dialogs close and the selection clears before the result decides: pro members
     * get the show-on-map flow, everyone else, including a null user, gets the coordinates
     * paywall.
     */
    public final Unit searchSuggestedUser(@Nullable User user) {
        dismissDialogs();
        clearSelection();
        searchView.hide();

        if (user != null
                && user.getMembership() != null
                && user.getMembership().isProUser()) {

            getNavigator().push(NavigationRequests.create(
                    NavigationRequests.Destination.SHOW_ON_MAP,
                    ModuleSource.forContext(requireContext())), null);
        } else {
            Screens.showPaywall(this, new DetailAction.Target(Screens.Target.COORDINATES));
        }

        return null;
    }

    public final void searchSuggestedCoordinate(@NonNull final CoordinateSuggestion suggestion) {
        searchSuggestedText(suggestion.getTitle());
    }

    public final void searchSuggestedLocation(@NonNull final LocationSuggestion suggestion) {
        searchSuggestedText(suggestion.getTitle());
    }

    /**
     * Text is trimmed, with null kept as null. The view's text is only replaced when it differs,
     * which avoids a text-change event that would refresh suggestions again.
     */
    public final void searchSuggestedText(@Nullable final String query) {
        if (searchBar == null) {
            return;
        }

        String trimmed = query != null ? query.trim() : null;

        searchBar.setText(trimmed);

        if (searchView != null && !searchView.getText().toString().equals(trimmed)) {
            searchView.setText(trimmed);
        }

        updateSearchBarMenu();
    }

    /**
     * Finishing the tutorial starts a nearby search once the map is ready. A registration result
     * in builds with the dms flag resets the map. Otherwise registration, tutorial and paywall
     * results re-enable the wizard, and closing the save dialog restarts the nearby search on root
     * screens with a filter query.
     */
    @Override
    public void onDialogResult(@NonNull BaseDialogFragment dialog) {
        if (Objects.equals(dialog.getTag(), "tag_tutorial_wizard_dialog")) {
            bindMapCamera();
        }

        if (getResources().getBoolean(com.zendelix.navigation.R.bool.dms__enabled)
                && Objects.equals(dialog.getTag(), "tag_registration_screen_dialog")) {
            withMapController(MapBoxFragment.MapController::reset);
        } else if (wizardHelper != null
                && (Objects.equals(dialog.getTag(), "tag_registration_screen_dialog")
                || Objects.equals(dialog.getTag(), "tag_tutorial_wizard_dialog")
                || Objects.equals(dialog.getTag(), "tag_paywall_dialog"))) {

            wizardHelper.setEnabled(true);
        } else if (Objects.equals(dialog.getTag(), "map_saving_dialog_fragment")) {
            Query q = getCurrentQuery();
            if (isRootScreen() && q != null && q.getType() == Query.Type.FILTER) {
                triggerSearch(true);
            }
        }
    }

    @Override
    public void onDialogDismissed(@NonNull DetailDialog dialog) {
        if ("tag_tutorial_wizard_dialog".equals(dialog.getTag())) {
            bindMapCamera();
        }

        super.onDialogDismissed(dialog);
    }

    /**
     * The spinner shows while the search model is busy, or on phones with the map tab active while
     * the list child is loading and therefore not visible.
     */
    public final boolean shouldShowProgress() {
        ListFragmentBase listFragment = getListFragment();
        boolean showSearchList = !isTablet()
                && getNavigationState().isActive("navigation_item_map")
                && listFragment != null
                && listFragment.isLoading();

        boolean showSearching = getSearchModel().getState().getValue() == ResultState.Status.BUSY;
        return showSearchList || showSearching;
    }

    public final void updateProgressVisibility() {
        if (searchProgress != null) {
            searchProgress.setVisibility(shouldShowProgress() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Cards start transparent and unclickable, and computeLayoutInsets fades them in. A zero text
     * or icon id means none. Icon cards get 0.75dp of vertical text padding, text-only cards 2dp.
     */
    public final CardTextView createStatusCard(int textResId,
            int backgroundColorId, int textColorId, int iconId) {
        CardTextView cardView = new CardTextView(getContext());
        cardView.getTextView()
                .setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        if (textResId != 0) {
            cardView.setText(getString(textResId));
        }

        cardView.setStrokeColor(
                ContextCompat.getColor(requireContext(), com.zendelix.skyline.R.color.transparent));
        cardView.setCardBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColorId));
        cardView.setTextColor(ContextCompat.getColor(requireContext(), textColorId));
        cardView.setUseCompatPadding(true);
        cardView.setCardElevation(DisplayUtils.dpToPx(requireContext(), 4f));
        cardView.setRadius(DisplayUtils.dpToPx(requireContext(), 20f));

        if (iconId != 0) {
            cardView.setImageResource(iconId);
            cardView.setTextPadding(
                    0,
                    DisplayUtils.dpToPx(requireContext(), 0.75f),
                    0,
                    DisplayUtils.dpToPx(requireContext(), 0.75f)
            );
        } else {
            cardView.setTextPadding(
                    0,
                    DisplayUtils.dpToPx(requireContext(), 2f),
                    0,
                    DisplayUtils.dpToPx(requireContext(), 2f)
            );
        }

        cardView.setAlpha(0f);
        cardView.setClickable(false);
        return cardView;
    }

    /**
     * The margins array is read as left, top, right, bottom and needs at least four entries.
     */
    public final ViewGroup.MarginLayoutParams createMarginParams(int gravity, int[] margins) {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.gravity = gravity;
        params.setMargins(margins[0], margins[1], margins[2], margins[3]);
        return params;
    }

    /**
     * Runs when the route camera animation ends; isCompleted is not read. The stored filter is
     * limited to the box the camera ended on and then adjusted by the extras. A display value
     * other than map opens the list tab.
     */
    public final void applyBboxSearch(Bundle extras, MapBoxFragment.MapController controller,
            boolean isCompleted) {
        BoundingBox boundingBox = controller.getVisibleBounds();

        FilterQueryX filter = searchState.getFilterQuery().newBuilder()
                .boundingBox(boundingBox)
                .build();
        filter = ActivityLauncher.applyExtras(filter, extras);

        String display = extras.getString("display", "map");
        boolean displayList = !display.equals("map");

        applyFilter(filter, displayList ? "item_list" : "navigation_item_map", true);
    }

    /**
     * A link without a readable position does nothing. The selection clears right away, before the
     * animation has finished.
     */
    public final void routeSearch(Bundle extras, MapBoxFragment.MapController controller) {
        CameraPosition cameraPosition = ActivityLauncher.parseRouteCameraPosition(controller, extras);
        if (cameraPosition == null) {
            return;
        }

        controller.animateCamera(cameraPosition, (mapController, isCompleted) -> {
            applyBboxSearch(extras, mapController, isCompleted);
        });

        if (isSnippetShown()) {
            // Hide existing details
            clearSelection();
        }
    }

    /**
     * Wraps the filter in a new holder that keeps the previous query's sort order and title.
     * Translation adds the user's preference first.
     */
    public final void applyFilter(@NonNull FilterQueryX filterQuery, String tab, boolean translate) {
        // Don't override existing sort order settings

        if (translate) {
            filterQuery = withTranslationPreference(filterQuery);
        }
        Query previousQuery = getCurrentQuery();

        Query query = new FilterQueryHolder(filterQuery);

        if (previousQuery != null) {
            query.setSortOrder(previousQuery.getSortOrder());
            query.setTitle(previousQuery.getTitle());
        }

        applyBrowseQuery(query, tab);
    }

    public final void applyFilter(@NonNull FilterQueryX filterQuery, String tab) {
        applyFilter(filterQuery, tab, false);
    }

    /**
     * Users who hide untranslated content get the app's system language code as the only fully
     * translated language.
     */
    public final FilterQueryX withTranslationPreference(FilterQueryX filterQuery) {
        User user = UserLiveData.Companion.getInstance(requireActivity()
                .getApplication()).getValue();

        boolean isHideUntranslated = user != null
                && user.getAccountSettings() != null
                && user.getAccountSettings()
                .getTranslationPreference() == TranslationPreference.HIDE_UNTRANSLATED;

        if (isHideUntranslated) {
            String language = requireContext().getResources()
                    .getString(
                            com.zendelix.alpeadriatrail.R.string.app__system_language_code);
            return filterQuery.newBuilder()
                    .fullyTranslatedLanguage(language)
                    .build();
        } else {
            // Always allow untranslated content
            return filterQuery.newBuilder()
                    .fullyTranslatedLanguage("")
                    .build();
        }
    }

    /**
     * Wraps the repository query the same way applyFilter wraps filters, carrying over the
     * previous sort order and title.
     */
    public final void applyRepositoryQuery(RepositoryQuery query, String tab) {

        Query previousQuery = getCurrentQuery();
        Query newQuery = new RepositoryQueryHolder(query);

        if (previousQuery != null) {
            newQuery.setSortOrder(previousQuery.getSortOrder());
            newQuery.setTitle(previousQuery.getTitle());
        }

        applyBrowseQuery(newQuery, tab);
    }

    public final void clearSearchArea() {
        // triggerSearch(false) ends an active filter search; with no filter active it starts a
        // nearby search instead.
        triggerSearch(false);
    }

    /**
     * Even when the parent shows the bar, it stays hidden on narrow phone layouts while the search
     * view is open.
     */
    @Override
    public boolean isSearchBarVisible() {
        if (super.isSearchBarVisible()) {
            return isTablet()
                    || searchView == null
                    || !searchView.isShowing()
                    || ThemeUtils.isWideLayout(requireActivity());
        }
        return false;
    }
}
