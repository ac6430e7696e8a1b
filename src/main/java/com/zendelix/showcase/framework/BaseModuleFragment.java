package com.zendelix.showcase.framework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.showcase.Analytics;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;

import java.util.List;

import app.events.UiEventResult;
import app.state.UiState;
import mapview.MapUiConfig;

/**
 * A screen of a module (a section of the navigation). It reaches the activity through
 * {@link NavigationListener} and {@link ActivityListener}, and tells it its ui state.
 */
public class BaseModuleFragment extends BaseFragment {

    public static final String ARG_MODULE_TITLE_ID = "module_title_id";
    public static final String ARG_MODULE_TITLE = "module_title";
    public static final String ARG_SCREEN = "analytics_screen";

    /** Navigation between modules, implemented by the host activity. */
    public interface NavigationListener {
        boolean navigateToSection(@NonNull appnavigation.NavSection section);
        boolean navigateToSection(@NonNull appnavigation.NavSection section, @Nullable Intent intent);
        boolean openSection(@NonNull appnavigation.NavSection section, @Nullable Intent intent);
        boolean hasSection(@NonNull appnavigation.NavSection section);
        boolean hasSectionVisible(@NonNull appnavigation.NavSection section);
        void openFragment(BaseModuleFragment fragment, List<Pair<View, String>> sharedElements);
        void openFragment(BaseModuleFragment fragment, Intent intent, List<Pair<View, String>> sharedElements);
        void openFragment(BaseModuleFragment fragment, String frgBackStackTag, Intent intent, List<Pair<View, String>> sharedElements);
        void popBackStack();
        void popBackStack(String frgBackStackTag);
        void finishAll();
        void openDrawer();

        /** Opens the fragment on top, on the back stack under frgBackStackTag. */
        default void showFragment(BaseModuleFragment fragment, String frgBackStackTag, @Nullable Intent intent,
                                  @Nullable List<Pair<View, String>> sharedElements) {
            openFragment(fragment, frgBackStackTag, intent, sharedElements);
        }
    }

    /** Window level state owned by the activity. */
    public interface ActivityListener {
        void setFullscreen(boolean fullscreen);
        boolean isFullscreen();
        void setContentAccessible(boolean accessible);
    }

    /** The map as a module sees it: listener registration and the map controller. */
    public interface MapHost {
        void attach(MapFragment.MapFragmentListener listener);
        void detach(MapFragment.MapFragmentListener listener);
        void addMapListener(MapFragment.MapFragmentListener listener);
        void removeMapListener(MapFragment.MapFragmentListener listener);
        boolean isFullscreen();
        void setLocationTracking(boolean tracking);
        void withMapInteraction(ResultListener<MapBoxFragment.MapController> callback);
        void withMapController(ResultListener<MapBoxFragment.MapController> callback);
    }

    public static final String ARG_INTENT_DATA = "intent_data";

    private boolean mScreenTracked;
    private boolean mMapReady;
    @Nullable private View mContentView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen name given in the arguments is reported once here; subclasses then skip their own report.
        String screen = getArguments() != null ? getArguments().getString(ARG_SCREEN) : null;
        if (screen != null && savedInstanceState == null) {
            Analytics.track(screen);
            mScreenTracked = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Updater updater = getUpdater();
        if (updater != null && !isEmbedded()) updater.update();
        // Intent data handed over by the activity is handled once.
        Bundle intentData = getArguments() != null ? getArguments().getBundle(ARG_INTENT_DATA) : null;
        if (intentData != null) {
            getArguments().remove(ARG_INTENT_DATA);
            handleIntentData(intentData);
        }
        if (!mMapReady) {
            withMapController(controller -> {
                if (mMapReady || !isAdded()) return;
                mMapReady = true;
                if (!isTrackingEnabled()) controller.applyTrackingMode(mapview.TrackingMode.NONE);
                onMapReady();
                onDarkMapChanged(controller.isDarkStyle());
            });
        }
    }

    /** Handles data of the intent that opened this module; true when it was used. */
    public boolean handleIntentData(Bundle intentData) { return false; }

    public boolean hasTabs() { return false; }

    // map hooks of modules that show the map
    public void onMapReady() { onBackStackPopped(); }

    /** The map turned dark or light: the ui (status bar icons) is recomputed. */
    public void onDarkMapChanged(boolean isDarkMap) { onBackStackPopped(); }

    /** Whether the map may follow the location while this module is shown. */
    public boolean isTrackingEnabled() { return false; }

    /** Whether the content overlays stay on the map while this module is shown. */
    public boolean isOverlayEnabled() { return true; }

    /** True while the track recorder records. */
    public boolean isRecordingState() {
        return getContext() != null && new com.zendelix.showcase.ixvavio.IxvaVioHelper(requireContext()).getRecordingState()
                == recording.RecordingStatus.State.STARTED;
    }

    public void onCameraPositionRestored(boolean restored, @Nullable Bundle savedInstanceState) { onBackStackPopped(); }

    /** A snippet on the map was tapped: the map centres on it. */
    public void onSnippetClicked(MapFragment fragment, com.zendelix.sdk.objects.ooi.snippet.OoiSnippet snippet) {
        if (snippet.getPoint() != null) withMapController(controller -> controller.focusPoint(snippet.getPoint()));
    }

    @Nullable
    public MapHost mapHost() {
        Host host = host();
        if (host == null) return null;
        return new MapHost() {
            @Override public void attach(MapFragment.MapFragmentListener listener) { host.registerMapListener(listener); }
            @Override public void detach(MapFragment.MapFragmentListener listener) { host.removeMapListener(listener); }
            @Override public void addMapListener(MapFragment.MapFragmentListener listener) { host.registerMapListener(listener); }
            @Override public void removeMapListener(MapFragment.MapFragmentListener listener) { host.removeMapListener(listener); }
            @Override public boolean isFullscreen() { ActivityListener l = activityListener(); return l != null && l.isFullscreen(); }
            @Override public void setLocationTracking(boolean tracking) {
                host.withMapBox(c -> c.applyTrackingMode(tracking ? mapview.TrackingMode.FOLLOW : mapview.TrackingMode.NONE));
            }
            @Override public void withMapInteraction(ResultListener<MapBoxFragment.MapController> callback) { host.withMapBox(callback); }
            @Override public void withMapController(ResultListener<MapBoxFragment.MapController> callback) { host.withMapBox(callback); }
        };
    }

    @Nullable
    public MapHost mapInteractionRegistry() { return mapHost(); }

    public void withMapInteraction(ResultListener<MapBoxFragment.MapController> callback) { withMapController(callback); }

    @Nullable
    public Updater contentUpdater() { return getUpdater(); }

    /** Switches the map to its night look (dark controls over the map). */
    public void applyNightStyle() { onDarkMapChanged(true); }

    @Nullable
    public NavigationListener fragmentNavigator() { return navigationListener(); }

    /** What opened this module, for links it starts: the module itself. */
    public Object launchOrigin() { return this; }

    /** The navigation entry of this module: its state is redrawn, or the main menu opened. */
    public interface NavigationItemController {
        void update();
        void openMenu();
    }

    /** An entry of a module's own navigation (e.g. list or map): title and icon resources, key. */
    public static class NavigationItem {
        private final int mTitleRes;
        private final int mIconRes;
        private final String mKey;

        public NavigationItem(int titleRes, int iconRes, String key) {
            mTitleRes = titleRes;
            mIconRes = iconRes;
            mKey = key;
        }

        public int getTitleRes() { return mTitleRes; }
        public int getIconRes() { return mIconRes; }
        public String getKey() { return mKey; }
    }

    /** The module's navigation entries, told when one is picked, enabled or shown. */
    public abstract static class NavigationItems {
        private final List<NavigationItem> mItems;

        public NavigationItems(List<NavigationItem> items) { mItems = items; }

        public List<NavigationItem> getItems() { return mItems; }

        public abstract void onItemSelected(NavigationItem item);
        public abstract void onEnabledChanged(boolean enabled);
        public abstract void onShow();
        public abstract void onHide();
    }

    /** Key of the navigation entry this module shows now; null for a module without entries. */
    @Nullable
    public String getNavigationItemKey() { return null; }

    /** The module's own navigation entries; null for a module without entries. */
    @Nullable
    public NavigationItems getNavigationItems() { return null; }

    @Nullable
    public NavigationItemController getNavigationItemController() {
        Host host = host();
        NavigationListener navigation = navigationListener();
        if (host == null || navigation == null) return null;
        return new NavigationItemController() {
            @Override public void update() { host.updateUi(); }
            @Override public void openMenu() { navigation.openDrawer(); }
        };
    }

    /** The map fragment of the activity, null when it shows none. */
    @Nullable
    public MapFragment getMapView() {
        if (getActivity() == null) return null;
        for (androidx.fragment.app.Fragment f : requireActivity().getSupportFragmentManager().getFragments()) {
            if (f instanceof MapFragment) return (MapFragment) f;
        }
        return null;
    }

    /** Where this module sends the user when it opens another module. */
    public Navigator getNavigationDelegate() { return navigator(); }

    public Navigator getExitRouter() { return navigator(); }

    public void setContentView(View view) { registerContentView(view); }

    /** Tag of the snippet card fragment that map modules show over the map. */
    public static final String TAG_MAP_SNIPPET_FRAGMENT = "map_snippet_fragment";

    /** Hides the map snippet card of this module. */
    public void hideSnippetFragment() {
        if (!isAdded()) return;
        androidx.fragment.app.Fragment snippet = getChildFragmentManager().findFragmentByTag(TAG_MAP_SNIPPET_FRAGMENT);
        if (snippet != null && !snippet.isHidden()) getChildFragmentManager().beginTransaction().hide(snippet).commitAllowingStateLoss();
    }

    public void hideSnippet() { hideSnippetFragment(); }

    /** The module's layout over the map: insets from the window, navigation bar as the module wants. */
    public state.ModuleUiConfig getUiConfig(navigation.ModuleUiState uiState) {
        return state.ModuleUiConfig.builder()
                .mapTopPadding(uiState.getTopInset())
                .mapBottomPadding(uiState.getBottomInset())
                .bottomNavigationVisible(onNavigationBarViewItem())
                .build();
    }

    /** The card shown for a snippet tapped on the map: its title. */
    public View createSnippetView(MapFragment fragment, com.zendelix.sdk.objects.ooi.snippet.OoiSnippet snippet) {
        android.widget.LinearLayout container = ThemeUtils.container(requireContext());
        android.widget.TextView title = new android.widget.TextView(requireContext());
        title.setText(snippet.getTitle());
        container.addView(title);
        return container;
    }

    /** The view this module lays over the map (its content view), null without a view. */
    @Nullable
    public View findOverlayView() { return getView() != null ? contentView() : null; }

    /** Ends a picker screen with its current selection: back to the screen that opened it. */
    public void confirmSelection() { popBackStack(); }

    /** Closes this module (pops it from the back stack). */
    public void close() { popBackStack(); }

    public boolean isScreenTracked() { return mScreenTracked; }

    /** True when this module is shown inside another fragment instead of the activity's container. */
    public boolean isEmbedded() { return getParentFragment() != null; }

    @Nullable
    public NavigationListener navigationListener() {
        return getActivity() instanceof NavigationListener ? (NavigationListener) getActivity() : null;
    }

    @Nullable
    public ActivityListener activityListener() {
        return getActivity() instanceof ActivityListener ? (ActivityListener) getActivity() : null;
    }

    public void openFragment(BaseModuleFragment fragment) {
        NavigationListener l = navigationListener();
        if (l != null) l.openFragment(fragment, null);
    }

    public void popBackStack() {
        NavigationListener l = navigationListener();
        if (l != null) l.popBackStack();
    }

    public OAX oa() { return oax(); }

    @Nullable
    public String moduleTitle() {
        Bundle args = getArguments();
        if (args == null) return null;
        if (args.getInt(ARG_MODULE_TITLE_ID) != 0) return getString(args.getInt(ARG_MODULE_TITLE_ID));
        return args.getString(ARG_MODULE_TITLE);
    }

    @Override
    public void setupToolbar(@Nullable Toolbar toolbar) {
        if (toolbar == null) return;
        super.setupToolbar(toolbar);
        if (moduleTitle() != null) toolbar.setTitle(moduleTitle());
        // The module's menu comes as a resource id in its arguments.
        int menuId = getArguments() != null ? getArguments().getInt("module_toolbar_menu_id") : 0;
        if (menuId != 0 && toolbar.getMenu().size() == 0) toolbar.inflateMenu(menuId);
        toolbar.setOnMenuItemClickListener(this::onToolbarItemClick);
    }

    /** A toolbar menu item was tapped; true when handled. */
    public boolean onToolbarItemClick(android.view.MenuItem menuItem) { return false; }

    public void setToolbarTitle(@Nullable String title) {
        View view = getView();
        Toolbar toolbar = view != null ? findToolbar(view) : null;
        if (toolbar != null) toolbar.setTitle(title);
    }

    /** The toolbar of this module's view, null before the view exists. */
    @Nullable
    public Toolbar findToolbar() { return getView() != null ? findToolbar(getView()) : null; }

    /** Opens a sub screen of this module on top of it. */
    public void showSubModule(BaseModuleFragment fragment) { navigator().open(fragment, null); }

    @Nullable
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar t = findToolbar(group.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    // content view: the view that gets the window insets and that callers post to
    public void registerContentView(View view) { mContentView = view; applyInsets(view); }
    public void setContentContainer(View view) { registerContentView(view); }
    public void attachContainer(View view) { registerContentView(view); }
    public void setListContainer(View view) { registerContentView(view); }
    public void setupRootView(View view) { registerContentView(view); }
    public void prepareRootView(View view) { registerContentView(view); }
    public void initRootView(View view) { registerContentView(view); }
    public void setupContentView(View view) { registerContentView(view); }

    /** The module's content; null while the module has no view (e.g. under a module pushed over it). */
    @Nullable
    public View contentView() { return mContentView != null ? mContentView : getView(); }

    /** Pads the view by the system bars so its content stays clear of them. */
    public void applyInsets(@Nullable View view) {
        if (view == null) return;
        int l = view.getPaddingLeft(), t = view.getPaddingTop(), r = view.getPaddingRight(), b = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(l + bars.left, t, r + bars.right, b + bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    public void withMapController(ResultListener<MapBoxFragment.MapController> callback) {
        Host host = host();
        if (host != null) host.withMapBox(callback);
    }

    public void withMapInteractionPro(ResultListener<MapBoxFragment.MapInteraction> callback) {
        withMapController(callback::onResult);
    }

    public void exitFullscreen() {
        ActivityListener l = activityListener();
        if (l != null) l.setFullscreen(false);
    }

    public boolean isMapLocked() { return false; }

    /** Large screens (tablets outside split screen) show side panels instead of overlays. */
    public boolean isLargeScreenMode() {
        return getActivity() != null && ThemeUtils.isTablet(requireContext()) && !ThemeUtils.isMultiWindow(requireActivity());
    }

    /** Leaves fullscreen and hides the keyboard before another screen is started. */
    public void prepareForNavigation() {
        exitFullscreen();
        hideKeyboard();
    }

    // hooks called by the activity
    /** The module's navigation item was tapped again: back to the module's root, else onModuleReselected. */
    public void onReselected() {
        if (isAdded() && getChildFragmentManager().getBackStackEntryCount() > 0)
            getChildFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        else onModuleReselected();
    }

    public void onModuleReselected() { onBackStackPopped(); }

    /** Whether this module is shown as a navigation bar item (the bar stays visible). */
    public boolean onNavigationBarViewItem() { return !isEmbedded(); }

    public void onBackStackPopped() {
        Updater updater = getUpdater();
        if (updater != null) updater.update();
    }

    /** The panel beside the map changed size: the insets are recomputed. */
    public void onNavigationExpand() { onBackStackPopped(); }

    public void onNavigationCollapse() { onBackStackPopped(); }

    public boolean showsNavigationBar() { return onNavigationBarViewItem(); }

    public boolean showsStatusBarBackground() { return true; }

    /** The map configuration of this screen for the given ui state. */
    public MapUiConfig buildMapUiState(UiState uiState) {
        return MapUiConfig.builder().build();
    }

    /** Insets and map settings the map applies while this screen is shown. */
    public UiEventResult computeLayoutInsets(UiState uiState) {
        return UiEventResult.createDefault(requireContext());
    }

    @Nullable
    public UiEventResult applyUiState(UiState uiState) {
        return computeLayoutInsets(uiState);
    }
}
