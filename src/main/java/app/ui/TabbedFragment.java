/*
 * Builds its whole view tree in code, then keeps the result list as a child fragment under a fixed
 * tag. The list's own arguments hold the live query, and type chips, filter chips and tab changes
 * all rewrite that query and reload the list. A navigation state that outlives the view decides
 * whether the list or the map is shown, and setItemListMode turns that state into visibility and
 * tab selection. Most changes end in updateBar, which asks the activity's updater to lay out its
 * bars again. The screen attaches to the map host from onStart to onStop.
 */
package app.ui;

import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.framework.BaseModuleFragment;
import com.zendelix.showcase.framework.ThemeUtils;
import com.zendelix.showcase.framework.views.ExtendedSearchBar;
import com.zendelix.showcase.framework.views.ExtendedSearchView;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapSnippetPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.events.UiEventResult;
import app.filter.chips.Chip;
import app.filter.chips.ChipAdapter;
import app.filter.chips.ChipBuilder;
import app.filter.chips.TypeChip;
import app.map.MapSettings;
import app.map.MapStyleOption;
import app.mypage.MyPageActionHelper;
import app.navigation.FragmentUtils;
import app.pager.PagerData;
import app.query.Query;
import app.snippet.SnippetListFragment;
import app.state.UiState;
import detail.DetailDialog;
import mypage.MyPageAction;
import query.FilterQueryHolder;
import viewmodel.SearchViewModel;

/**
 * A search screen with a map tab and a list tab. It builds the tool bars, search bar, tab layout
 * and list container, keeps the query of its {@link SnippetListFragment} and follows the map while
 * it is started.
 */
public abstract class TabbedFragment extends BaseModuleFragment
        implements SnippetListFragment.OoiListListener, MapFragment.MapFragmentListener, SearchTypeSelector.Listener,
        MapSnippetPanel.Listener {

    /** The tabs, named by the navigation item they activate. */
    public enum TabType {
        /**
         * The names are stored in argument bundles and read back with valueOf, and a tab's text is
         * its name, so renaming a constant breaks stored tabs and changes the label.
         */
        MAP("navigation_item_map"), LIST("item_list");

        private final String mNavigationItem;

        TabType(String navigationItem) { mNavigationItem = navigationItem; }

        public String getNavigationItem() { return mNavigationItem; }
    }

    private static final String ARG_QUERY_TEXT = "query";
    private static final String ARG_FOCUS_SEARCH_BAR = "focus_search_bar";
    private static final String ARG_TOOLBAR_MENU = "module_toolbar_menu_id";
    private static final String ARG_TABS = "tabs";
    private static final String ARG_ADD_TO_HISTORY = "add_to_history";
    private static final String ARG_MY_PAGE_ACTION = "my_page_action";
    private static final String TAG_LIST = "ooi_list_fragment";
    /**
     * Serves both as the second list fragment's tag and as the second tab's tag, which is how a
     * selected tab is told apart from the TabType tabs.
     */
    private static final String TAG_SECOND_LIST = "ooi_list_second_fragment";
    /**
     * 5 × 60 × 1000 = 300000 milliseconds, five minutes.
     */
    private static final long DEFAULT_CACHE_AGE = 5 * 60 * 1000L;
    private static final int DEFAULT_PAGE_SIZE = 20;

    public static Bundle createArguments(@Nullable String query, boolean focusSearchBar, int toolbarMenuId,
                                         @Nullable TabType[] tabs, @Nullable SnippetListFragment.ListConfig listConfig) {
        // Leaves the screen out of history and without a my page action.
        return createArguments(query, focusSearchBar, toolbarMenuId, tabs, listConfig, false, null);
    }

    public static Bundle createArguments(@Nullable String query, boolean focusSearchBar, int toolbarMenuId,
                                         @Nullable TabType[] tabs, @Nullable SnippetListFragment.ListConfig listConfig,
                                         boolean addToHistory, @Nullable MyPageAction myPageAction) {
        // The list's settings and this screen's own keys share one bundle; onViewCreated later
        // reads the list settings back out of it, so the keys must not collide.
        Bundle args = listConfig != null ? listConfig.toBundle() : new Bundle();
        args.putString(ARG_QUERY_TEXT, query);
        args.putBoolean(ARG_FOCUS_SEARCH_BAR, focusSearchBar);
        args.putInt(ARG_TOOLBAR_MENU, toolbarMenuId);
        args.putBoolean(ARG_ADD_TO_HISTORY, addToHistory);
        // Stored by name and turned back with valueOf in getMyPageAction.
        if (myPageAction != null) args.putString(ARG_MY_PAGE_ACTION, myPageAction.name());
        // With no tabs given the key stays absent and getTabTypes falls back to map and list.
        if (tabs != null) {
            ArrayList<String> names = new ArrayList<>();
            for (TabType t : tabs) names.add(t.name());
            args.putStringArrayList(ARG_TABS, names);
        }
        return args;
    }

    /** The tabs stored under [key], null when none are. */
    @Nullable
    public static List<TabType> readTabs(@Nullable Bundle bundle, String key) {
        // A missing bundle or key gives null, while an empty stored list gives an empty list.
        ArrayList<String> names = bundle != null ? bundle.getStringArrayList(key) : null;
        if (names == null) return null;
        List<TabType> tabs = new ArrayList<>();
        // An unknown name makes valueOf throw IllegalArgumentException.
        for (String n : names) tabs.add(TabType.valueOf(n));
        return tabs;
    }

    /**
     * Kept across view recreation, unlike the view fields cleared in onDestroyView.
     */
    private final NavigationBar.NavigationState mNavigationState = new NavigationBar.NavigationState();
    @Nullable private View mContentView;
    @Nullable private TabLayout mTabLayout;
    @Nullable private AppBarLayout mAppBar;
    @Nullable private OoiSnippet mSelectedSnippet;
    @Nullable private ChipAdapter mChipAdapter;
    @Nullable private MapSnippetPanel mPanel;
    private boolean mBottomBarHidden;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabType[] tabs = getTabTypes();
        // getTabTypes never returns an empty array, so the first tab always exists; for a my page
        // list with a second list it is LIST.
        mNavigationState.setActive(tabs[0].getNavigationItem(), true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        android.content.Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        mAppBar = new AppBarLayout(context);
        mAppBar.setId(R.id.app_bar_start);
        Toolbar toolbar = new Toolbar(context);
        toolbar.setId(R.id.toolbar);
        mAppBar.addView(toolbar);
        ExtendedSearchBar searchBar = new ExtendedSearchBar(context, null);
        searchBar.setId(R.id.search_bar);
        mAppBar.addView(searchBar);
        mTabLayout = new TabLayout(context);
        mTabLayout.setId(R.id.tab_layout);
        SnippetListFragment.ListConfig secondList = getSecondListConfig();
        if (secondList != null) {
            // A list of my page with a second list: its tabs show the list and the second list.
            List<String> titles = new MyPageActionHelper(context).getTabTitles(getMyPageAction());
            mTabLayout.addTab(mTabLayout.newTab().setTag(TabType.LIST).setText(titles.get(0)));
            mTabLayout.addTab(mTabLayout.newTab().setTag(TAG_SECOND_LIST).setText(titles.get(1)));
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                // Only the second list's tab shows the second list; the first tab, tagged LIST,
                // brings the list back.
                @Override public void onTabSelected(TabLayout.Tab tab) { showSecondList(TAG_SECOND_LIST.equals(tab.getTag()), secondList); }
                @Override public void onTabUnselected(TabLayout.Tab tab) {}
                @Override public void onTabReselected(TabLayout.Tab tab) {}
            });
        } else {
            // These tabs carry their TabType as tag, which setItemListMode matches when it selects
            // a tab.
            for (TabType type : getTabTypes()) mTabLayout.addTab(mTabLayout.newTab().setTag(type).setText(type.name()));
        }
        mAppBar.addView(mTabLayout);
        // The map's legend follows the bar's bottom: a bar that changed its height lays out the bars again.
        mAppBar.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> { if (b != oldB) v.post(this::updateBar); });
        column.addView(mAppBar);

        // The types a search can be limited to; a chosen type searches the current query with it.
        SearchTypeSelector types = new SearchTypeSelector(context, null);
        types.setId(R.id.search_type_selector);
        types.setListener(this);
        List<Chip> typeChips = new ArrayList<>();
        // One chip per SearchType value, labelled by ChipBuilder.
        for (SearchType type : SearchType.values()) typeChips.add(new TypeChip(true, type, ChipBuilder.typeLabel(context, type)));
        // A supplier, so each tap transforms the query current at that moment rather than the one
        // present while the view was built.
        types.setTypes(typeChips, this::getCurrentQuery);
        HorizontalScrollView typeRow = new HorizontalScrollView(context);
        typeRow.addView(types);
        column.addView(typeRow);

        // The filters of the list's query as chips; removing one resets that filter.
        RecyclerView chips = new RecyclerView(context);
        chips.setId(R.id.filter_chips);
        chips.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        mChipAdapter = new ChipAdapter(true);
        mChipAdapter.setListener(new ChipAdapter.ChipListener() {
            // Selecting and removing a chip both reset its filter.
            @Override public void onChipSelected(Chip chip) { onFilterReset(chip); }
            @Override public void onChipRemoved(Chip chip) { onFilterReset(chip); }
        });
        chips.setAdapter(mChipAdapter);
        column.addView(chips);

        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setId(R.id.search_progress);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        column.addView(progress);

        FrameLayout list = new FrameLayout(context);
        list.setId(R.id.fragment_container_list);
        // Zero height with weight 1 makes the list container take whatever height the bars above
        // leave.
        column.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(column);

        AppBarLayout end = new AppBarLayout(context);
        end.setId(R.id.app_bar_end);
        Toolbar secondary = new Toolbar(context);
        secondary.setId(R.id.toolbar);
        end.addView(secondary);
        // The end app bar shows only on tablets.
        end.setVisibility(isTablet() ? View.VISIBLE : View.GONE);
        root.addView(end, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));

        mPanel = new MapSnippetPanel(context, this);
        mPanel.setId(R.id.snippet_panel);
        // The panel sits at the bottom with the fixed height MapSnippetPanel reports for this
        // context.
        root.addView(mPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MapSnippetPanel.getPanelHeight(context), Gravity.BOTTOM));

        ExtendedSearchView searchView = new ExtendedSearchView(context, null);
        searchView.setId(R.id.search_view);
        // Added last, so the frame draws it over every other child.
        root.addView(searchView);

        mContentView = root;
        registerContentView(root);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a screen given a query (or a list of my page) starts with its list; a search adds the list above the root.
        if (getListFragment() == null && (getCurrentQuery() != null || getMyPageAction() != null)) {
            // Built from the screen's arguments, which createArguments filled with the list's
            // settings, with this screen's page size.
            SnippetListFragment list = SnippetListFragment.configFromBundle(getArguments()).pageSize(getPageSize()).build();
            bindListFragment(list);
            // The check above keeps a list restored by the child fragment manager from being added
            // twice; commitNow makes getListFragment find the new list before setItemListMode
            // runs.
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container_list, list, TAG_LIST).commitNow();
        }
        setItemListMode();
        updateBarLayout();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the detach in onStop, so the map reaches this screen only while it is
        // started.
        mapHost().attach(this);
    }

    @Override
    public void onStop() {
        mapHost().detach(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The views are dropped with the view; every method using these fields checks them for
        // null.
        mContentView = null;
        mTabLayout = null;
        mAppBar = null;
        mChipAdapter = null;
        mPanel = null;
        super.onDestroyView();
    }

    // Settings a subclass may change

    public String getTrackingName() { return getClass().getSimpleName(); }

    public int getPageSize() { return DEFAULT_PAGE_SIZE; }

    /** How old cached results may be, in milliseconds. */
    public long getCacheAge() { return DEFAULT_CACHE_AGE; }

    public TabType[] getTabTypes() {
        // A my page list with a second list gets the list tab alone, whatever tabs the arguments
        // name.
        if (getSecondListConfig() != null) return new TabType[]{TabType.LIST};
        List<TabType> tabs = readTabs(getArguments(), ARG_TABS);
        // An absent or empty stored list gives map and list, in that order.
        return tabs != null && !tabs.isEmpty() ? tabs.toArray(new TabType[0]) : new TabType[]{TabType.MAP, TabType.LIST};
    }

    /** The action of my page whose list this screen shows, null for other screens. */
    @Nullable
    public MyPageAction getMyPageAction() {
        String name = getArguments() != null ? getArguments().getString(ARG_MY_PAGE_ACTION) : null;
        return name != null ? MyPageAction.valueOf(name) : null;
    }

    /** The second list of a list of my page (its downloads), null when it has none. */
    @Nullable
    private SnippetListFragment.ListConfig getSecondListConfig() {
        MyPageAction action = getMyPageAction();
        // A new helper is made on each call, and getTabTypes calls this every time, so it needs an
        // attached context.
        return action != null ? new MyPageActionHelper(requireContext()).createDownloadsListConfig(action) : null;
    }

    /** The second tab shows the second list in place of the list; the first shows the list again. */
    private void showSecondList(boolean show, SnippetListFragment.ListConfig config) {
        // Example: picking the second tab the first time adds the second list and hides the list;
        // picking the first tab again removes the second list and shows the list.
        Fragment second = getChildFragmentManager().findFragmentByTag(TAG_SECOND_LIST);
        SnippetListFragment list = getListFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (show && second == null) transaction.add(R.id.fragment_container_list, config.build(), TAG_SECOND_LIST);
        if (!show && second != null) transaction.remove(second);
        if (list != null) {
            if (show) transaction.hide(list);
            else transaction.show(list);
        }
        // Synchronous, so the fragments are in place when the listener returns.
        transaction.commitNow();
    }

    public boolean shouldShowMap() { return Arrays.asList(getTabTypes()).contains(TabType.MAP); }

    public boolean isNavigationEnabled() { return isRootScreen(); }

    public boolean isSearchEnabled() {
        Query q = getCurrentQuery();
        // Search is allowed with no query at all or with a filter query.
        return q == null || q.getType() == Query.Type.FILTER;
    }

    public boolean isSearchBarVisible() { return isSearchEnabled(); }

    public boolean isFirstLaunch() { return !isRecreated(); }

    public boolean isTablet() { return ThemeUtils.isTablet(requireContext()); }

    /**
     * The screen counts as root while its child back stack is empty.
     */
    public boolean isRootScreen() { return getChildFragmentManager().getBackStackEntryCount() == 0; }

    public String getScreenTitle() {
        Query q = getCurrentQuery();
        // Falls back to the module's title when there is no query or it has no title.
        return q != null && q.getTitle() != null ? q.getTitle() : moduleTitle();
    }

    // Parts of the screen

    public View getContentView() { return mContentView != null ? mContentView : requireView(); }

    @Nullable public TabLayout getTabLayout() { return mTabLayout; }

    /**
     * A tab layout not built yet counts as hidden.
     */
    public boolean isTabLayoutHidden() { return mTabLayout == null || mTabLayout.getVisibility() != View.VISIBLE; }

    /** This screen shows no module header over the map; its app bar is none. */
    @Nullable
    public Header getHeader() { return null; }

    public NavigationBar.NavigationState getNavigationState() { return mNavigationState; }

    /**
     * ViewModelProvider scoped to this fragment returns the same model on each call.
     */
    public SearchViewModel getSearchModel() { return new ViewModelProvider(this).get(SearchViewModel.class); }

    @Nullable
    public SnippetListFragment getListFragment() {
        Fragment f = getChildFragmentManager().findFragmentByTag(TAG_LIST);
        // A fragment of another type under the tag counts as no list.
        return f instanceof SnippetListFragment ? (SnippetListFragment) f : null;
    }

    /** Gives a new list the page size of this screen. */
    public void bindListFragment(SnippetListFragment listFragment) {
        Bundle args = listFragment.getArguments() != null ? listFragment.getArguments() : new Bundle();
        // Only the page size is rewritten; other keys of the list's arguments stay, so this
        // belongs before the list is added, as in onViewCreated.
        args.putAll(SnippetListFragment.configFromBundle(args).pageSize(getPageSize()).toBundle());
        listFragment.setArguments(args);
    }

    /** The fragment shown on top of the list container. */
    @Nullable
    public Fragment getTopFragment() { return getChildFragmentManager().findFragmentById(R.id.fragment_container_list); }

    /** The query of the list, or of the arguments before the list exists. */
    @Nullable
    public Query getCurrentQuery() {
        SnippetListFragment list = getListFragment();
        // The list's arguments come first, because onSearchTypeChanged writes each new query
        // there; before the list exists the screen's arguments hold the starting query.
        Bundle args = list != null && list.getArguments() != null ? list.getArguments() : getArguments();
        return SnippetListFragment.configFromBundle(args).getQuery();
    }

    /** The area of the current filter query, null when it has none. */
    @Nullable
    public BoundingBox computeBoundingBox(PagerData<OoiSnippet> pagerData) {
        Query q = getCurrentQuery();
        // Null unless the query holds a filter query and that filter query exists.
        return q instanceof FilterQueryHolder && ((FilterQueryHolder) q).getFilterQuery() != null
                ? ((FilterQueryHolder) q).getFilterQuery().getBoundingBox() : null;
    }

    // Selection, dialogs and bars

    @Nullable public OoiSnippet getSelectedSnippet() { return mSelectedSnippet; }

    public boolean isSnippetShown() { return mSelectedSnippet != null; }

    public void clearSelection() {
        mSelectedSnippet = null;
        updateBar();
    }

    public boolean hasDialog(String tag) { return isDialogShowing(tag); }

    public void dismissDialogs() {
        // Without this guard getChildFragmentManager would throw on a detached fragment.
        if (!isAdded()) return;
        for (Fragment f : getChildFragmentManager().getFragments()) {
            // Dismisses even after the state was saved, at the cost of that state.
            if (f instanceof DialogFragment) ((DialogFragment) f).dismissAllowingStateLoss();
        }
    }

    public boolean isBottomBarHidden() { return mBottomBarHidden; }

    public void setBottomBarVisible(boolean visible) {
        mBottomBarHidden = !visible;
        updateBar();
    }

    /** Asks the activity to lay out its bars again; a screen being left lays out none. */
    public void updateBar() {
        Updater updater = getUpdater();
        // No updater, or a screen being removed, lays out nothing.
        if (updater != null && !isRemoving()) updater.update();
    }

    /** The map's legend starts below this screen's top bar. */
    @Override
    public UiEventResult computeLayoutInsets(UiState uiState) {
        return super.computeLayoutInsets(uiState).toBuilder()
                .legendTopPadding(mAppBar != null && mAppBar.isShown() ? mAppBar.getBottom() : 0).build();
    }

    /** A single tab needs no tab layout. */
    public void updateBarLayout() {
        // Example: two tabs show the layout, one tab hides it.
        if (mTabLayout != null) mTabLayout.setVisibility(mTabLayout.getTabCount() > 1 ? View.VISIBLE : View.GONE);
    }

    public void refreshSearchLayout() {
        updateBarLayout();
        updateBar();
    }

    /** The tab of [type] becomes the only active one; list and map follow it. */
    public void onTabTypeSelected(TabType type) {
        // Example: LIST makes the list item active and the map item inactive, so exactly one tab
        // item is active afterwards.
        for (TabType t : TabType.values()) mNavigationState.setActive(t.getNavigationItem(), t == type);
        setItemListMode();
        updateBar();
    }

    /** Shows the list when its tab is active and selects that tab. */
    public void setItemListMode() {
        // A screen with no map tab always shows its list, whatever the state says.
        boolean list = mNavigationState.isActive(TabType.LIST.getNavigationItem()) || !shouldShowMap();
        View container = mContentView != null ? mContentView.findViewById(R.id.fragment_container_list) : null;
        if (container != null) container.setVisibility(list ? View.VISIBLE : View.GONE);
        // Without a list no search runs: the panel keeps no rows of an ended one.
        if (mPanel != null && getListFragment() == null) mPanel.setSnippets(new ArrayList<>());
        // The panel shows only in map mode and only with at least one row.
        if (mPanel != null) mPanel.setVisibility(list || mPanel.getAdapter().getItemCount() == 0 ? View.GONE : View.VISIBLE);
        // While the second list's tab is selected, it stays selected.
        TabLayout.Tab selected = mTabLayout != null ? mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition()) : null;
        if (mTabLayout != null && (selected == null || selected.getTag() instanceof TabType)) {
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                // Selects the tab tagged LIST in list mode and MAP in map mode, and only when it
                // is not selected already.
                if (tab != null && tab.getTag() == (list ? TabType.LIST : TabType.MAP) && !tab.isSelected()) tab.select();
            }
        }
    }

    public void setContentAccessible(boolean accessible) {
        if (mContentView != null) {
            // NO_HIDE_DESCENDANTS hides the whole tree from accessibility services, not only the
            // root.
            mContentView.setImportantForAccessibility(accessible
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /** Cards over the map follow the map style; this screen has none of its own. */
    public void updateCardColor(boolean userChanged) {
        if (mAppBar != null && userChanged) mAppBar.invalidate();
    }

    /** The search view opened or closed: the tabs are hidden while searching. */
    public void onSearchModeChanged(boolean isInSearchMode) {
        // Only a layout with several tabs is shown again, so a single tab hidden by
        // updateBarLayout stays hidden.
        if (mTabLayout != null && mTabLayout.getTabCount() > 1) mTabLayout.setVisibility(isInSearchMode ? View.GONE : View.VISIBLE);
        updateBar();
    }

    public void onSubtitleChanged(String subtitle) {
        // Searches only the start app bar, so the end bar's toolbar with the same id is not
        // reached.
        View toolbar = mAppBar != null ? mAppBar.findViewById(R.id.toolbar) : null;
        if (toolbar instanceof Toolbar) ((Toolbar) toolbar).setSubtitle(subtitle);
    }

    /** A filter chip was reset: the list loads again with the query the chip leaves. */
    public void onFilterReset(Chip chip) {
        Query query = chip.transform(getCurrentQuery());
        // A chip that yields no query changes nothing; no selector is passed, since the chip row
        // caused the change.
        if (query != null) onSearchTypeChanged(null, query);
    }

    /** A new type was chosen: the list shows the query of that type. */
    @Override
    public void onSearchTypeChanged(SearchTypeSelector typeSelector, Query browseQuery) {
        SnippetListFragment list = getListFragment();
        // Without a list, its arguments, or with its state already saved, the new query is
        // dropped.
        if (list == null || list.getArguments() == null || list.isStateSaved()) return;
        // Keys of the new config's bundle replace those in the list's arguments; other keys stay.
        list.getArguments().putAll(SnippetListFragment.newConfig().query(browseQuery).toBundle());
        list.reload();
    }

    /** Handles the standard menu items: home goes back. */
    public boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigator().pop();
            return true;
        }
        return false;
    }

    /** Intents with an "ooi_id" are not handled here; subclasses handle their own actions. */
    public boolean onHandleIntent(Bundle extras) { return false; }

    /** The data of the intent that opened this module goes to the screen's intent handling. */
    @Override
    public boolean handleIntentData(Bundle intentData) { return onHandleIntent(intentData); }

    public void onDialogDismissed(@NonNull DetailDialog dialog) {
        // Closing a detail dialog clears the selection and lays out the bars again.
        clearSelection();
    }

    // Snippet panel

    /** The snippet selected in the panel opens. */
    @Override
    public void onOoiSelected(MapSnippetPanel panel, OoiSnippet ooiSnippet, boolean animateUI) {
        // The selection is recorded and the bars laid out before the snippet opens.
        mSelectedSnippet = ooiSnippet;
        updateBar();
        FragmentUtils.openSnippet(this, ooiSnippet);
    }

    @Override
    public void onOoiChanged(MapSnippetPanel panel, OoiSnippet ooiSnippet) { mSelectedSnippet = ooiSnippet; }

    @Override
    public void onOoiPreviewed(MapSnippetPanel panel, OoiSnippet ooiSnippet) { updateBar(); }

    // List

    /** The loaded results become the search model's snippets, the panel's rows and the query's filter chips. */
    @Override
    public void onListLoaded(@NonNull SnippetListFragment listFragment, @NonNull PagerData<OoiSnippet> pagerData) {
        // The model, the panel and the chips all receive this page's items.
        getSearchModel().setSnippets(pagerData.getItems());
        Query query = getCurrentQuery();
        // Chips are rebuilt only for filter queries; with another query the previous chips stay.
        if (mChipAdapter != null && query instanceof FilterQueryHolder) mChipAdapter.setChips(ChipBuilder.buildChips(requireContext(), query, pagerData, false));
        if (mPanel != null) mPanel.setSnippets(pagerData.getItems());
        setItemListMode();
        updateBar();
    }

    /**
     * Opens from the list fragment itself; openSnippet and onOoiSnippetClick below do nothing
     * here.
     */
    @Override public void onSnippetClick(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet item) { FragmentUtils.openSnippet(fragment, item); }
    @Override public void onSnippetSelected(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet) { mSelectedSnippet = snippet; }
    @Override public void openSnippet(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet) {}
    @Override public void onOoiSnippetClick(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet) {}
    @Override public void onSnippetListClosed(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet item) { clearSelection(); }

    // Map: only selections matter to this screen

    @Override public void onMapEvent(MapFragment mapFragment, MapFragment.MapEvent event) {}
    /**
     * Returning false leaves the long click unconsumed.
     */
    @Override public boolean onMapLongClick(MapFragment mapFragment, LatLng location) { return false; }
    @Override public void onSegmentLongClick(MapFragment mapFragment, Segment segment, LatLng location) {}
    @Override public boolean onSnippetLongClick(MapFragment mapFragment, OoiSnippet snippet, LatLng location) { return false; }
    @Override public void onMapLayerChanged(MapFragment mapFragment, MapStyleOption option) {}
    @Override public void onSnippetsClicked(MapFragment mapFragment, LatLng location, List<OoiSnippet> snippets) {}
    /**
     * A marker click selects its snippet without opening it.
     */
    @Override public void onSnippetMarkerClicked(MapFragment mapFragment, OoiSnippet snippet) { mSelectedSnippet = snippet; }
    @Override public View getSnippetInfoView(MapFragment mapFragment, OoiSnippet snippet) { return null; }
    @Override public void onMarkerClicked(MapFragment mapFragment, String id, Marker marker) {}
    @Override public void onSnippetInfoClicked(MapFragment mapFragment, OoiSnippet snippet) {}
    @Override public void onMapLegendLoaded(MapFragment mapFragment, MapSettings mapSettings) {}
    @Override public View getMarkerInfoView(MapFragment mapFragment, String id, Marker marker) { return null; }
    @Override public void onSnippetDragEnd(MapFragment mapFragment, OoiSnippet snippet, LatLng startPosition, LatLng endPosition) {}
    @Override public void onMarkerInfoWindowClicked(MapFragment mapFragment, String id, Marker marker) {}
    @Override public void onSnippetSecondaryTap(MapFragment mapFragment, OoiSnippet snippet) {}
    @Override public void onSnippetDragStart(MapFragment mapFragment, OoiSnippet snippet, LatLng startPosition, LatLng endPosition) {}
    @Override public void onMarkerLongClick(MapFragment mapFragment, String id, Marker marker) {}
    @Override public void onSegmentClick(MapFragment mapFragment, Segment segment, LatLng location) {}
    @Override public void onSnippetSelected(MapFragment mapFragment, OoiSnippet snippet) { mSelectedSnippet = snippet; }
    /**
     * Tapping empty map clears any selection.
     */
    @Override public void onMapTapped(MapFragment mapFragment, LatLng location, List<OoiSnippet> snippets) { clearSelection(); }
    @Override public void onLocationUpdate(MapFragment mapFragment, Location location) {}
}
