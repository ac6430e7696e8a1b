/*
 * Hosts the app's single screen: a drawer with a header and menus, a bottom bar or navigation
 * rail, the map fragment, and a container into which NavigationManager swaps section fragments.
 * onCreate applies the manifest theme, wires the header and menus, restores or selects the first
 * section, routes deep links and share intents, and on a fresh launch may show a splash dialog.
 * Close broadcasts from the splash and registration dialogs, received only between onStart and
 * onStop, lead to showStartupDialogs, which shows one follow-up such as the tutorial, a survey,
 * onboarding or a purchase check. Current-user and banner LiveData drive the header, the
 * registration prompt, the search permission filters and the community badge. Map callbacks are
 * fanned out to fragments registered in mapListeners, and fullscreen changes feed back into
 * updateUi.
 */
package com.zendelix.showcase;

import registration.RegistrationDialog;
import registration.RegistrationState;
import registration.ServiceInitializer;

import app.map.MapStyleOption;
import app.events.UiEventResult;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.navigation.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.sdk.api.sync.Utils;
import com.zendelix.sdk.api.sync.workmanager.queue.Queue;
import com.zendelix.sdk.api.sync.workmanager.queue.QueueManager;
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.incentives.ProfileBanner;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.BaseModuleFragment;
import com.zendelix.showcase.framework.ThemeUtils;
import com.zendelix.showcase.framework.navigation.MenuLayout;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.ixvavio.IxvaVioHelper;
import com.zendelix.showcase.ixvavio.IxvaVioMode;

import app.map.MapSettings;

import app.ui.MapSearchFragment;
import app.ui.OnboardingFragment;
import app.ui.SearchViewMode;
import app.ui.IxvaVioModuleFragment;
import app.ui.WebPageFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import com.zendelix.sdk.objects.category.CategoryTree;

import app.detail.WizardPage;

import settings.AppInstalledState;
import settings.AppOpenTracker;
import settings.AppPrefs;
import settings.AppUpdatedState;
import settings.AppVersionChecker;
import settings.AppVersionState;
import settings.PaywallChecker;
import settings.ProPaywallHelper;
import settings.SubscriptionChecker;

import helper.ActivityLauncher;
import session.InAppPurchasesViewModel;
import session.SessionManager;
import session.UserSessionStore;

import app.dialog.DialogUtils;

import app.common.ColorUtils;

import travel.TravelViewModel;

import app.settings.AppSettings;

import app.viewmodel.BannerViewModel;
import app.viewmodel.CurrentUserStore;
import app.viewmodel.OnboardingChecker;
import app.viewmodel.StartupViewModel;

import alert.AlertDialogFragment;
import app.dialog.BaseDialogFragment;
import dialog.DialogEventListener;

import app.feature.FeatureChecker;
import purchases.InAppPurchases;
import purchases.PurchaseResult;

import app.navigation.FragmentUtils;
import fragments.UserNameFormatter;

import appnavigation.MenuBuilder;
import appnavigation.ModuleNavigator;
import appnavigation.NavSection;
import appnavigation.NavigationManager;
import appnavigation.RemoteMenuFragment;
import app.state.UiState;

import app.permission.PermissionHelper;

import iap.IapSuccessDialogFragment;

import androidx.core.view.MenuItemCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.display.DisplayUtils;
import app.util.ToastHelper;

import resources.ResourceHelper;

import recording.RecordingStatus;

import splash.SplashDialogFragment;

import linkedpage.LinkedPageFragment;

import features.NavigationFeature;

public class MainActivity extends AppCompatActivity implements BaseModuleFragment.NavigationListener,
        BaseModuleFragment.ActivityListener, NavigationView.OnNavigationItemSelectedListener, BaseFragment.Host, MapFragment.MapFragmentListener,
        MapFragment.PanelListener, NavigationBarView.OnItemSelectedListener, RemoteMenuFragment.Listener,
        host.ExternalLinkHost {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must stay the
     * same on both sides, or the restored value silently falls back to its default (0, -1, null or
     * false).
     */
    private static final String STATE_TRANSLATION_NAVIGATION_BAR_VIEW = "state_translation_navigation_bar_view";
    private static final String STATE_FRAGMENT_ADAPTER = "state_fragment_adapter";
    private static final String STATE_SELECTED_NAVIGATION_BAR_VIEW_ITEM = "state_selected_navigation_bar_view_item";
    private static final String STATE_PREVIOUS_SELECTED_NAVIGATION_BAR_VIEW_ITEM = "state_previous_selected_navigation_bar_view_item";
    private static final String STATE_SHOW_FORCE_REGISTRATION_AFTER_SPLASH_SCREEN = "state_show_force_registration_after_splash_screen";

    /**
     * Fragment tags used to find existing dialogs and avoid adding duplicates. The registration
     * tag is also what the registration receiver filters on in onStart, and splashListener checks
     * it to skip its work while that dialog is showing.
     */
    private static final String TAG_PRO_MEMBERSHIP_DIALOG = "tag_paywall_dialog";
    private static final String TAG_IAP_PROGRESS_DIALOG = "tag_iap_progress_dialog";
    private static final String TAG_IAP_SUCCESS_DIALOG = "tag_iap_success_dialog";
    private static final String TAG_SPLASH_SCREEN_DIALOG = "tag_splash_screen_dialog";
    private static final String TAG_REGISTRATION_SCREEN_DIALOG = "tag_registration_screen_dialog";

    /** The track category picked on the track recorder's screens, shared while the app runs. */
    private static final MutableStateFlow<CategoryTree> selectedCategory = StateFlowKt.MutableStateFlow(null);

    /**
     * Read-only view of the shared category; collectors get the latest value, which is null until
     * selectCategory is first called.
     */
    public static StateFlow<CategoryTree> selectedCategoryFlow() {
        return selectedCategory;
    }

    /**
     * Any caller can replace the value; as with any StateFlow, collectors are notified only when
     * the new value is not equal to the current one.
     */
    public static void selectCategory(CategoryTree category) {
        selectedCategory.setValue(category);
    }

    /**
     * View references looked up once in onCreate from the drawer header; they are null until
     * onCreate assigns them.
     */
    public LinearLayout headerLayout;
    public View statusBarPlaceholder;
    public TextView organizationLabel;
    public TextView subscriptionTierLabel;
    public ImageView visualImageView;
    public ProPaywallHelper proPaywallHelper;
    public StandardButton loginButton;
    public ConstraintLayout startProMembershipLayout;
    public BannerViewModel bannerViewModel;
    public NavigationView navigationView;
    public MenuLayout mirrorMenuLayout;
    public MenuLayout activitiesMenuLayout;
    /**
     * Points at either the bottom bar or the navigation rail, whichever setupNavigationViews made
     * visible. Every selection, badge and translation call goes through this field, so it must be
     * assigned before NavigationManager registers the bottom-bar menu.
     */
    public NavigationBarView bottomNavigation;
    public DrawerLayout drawerLayout;
    public MapFragment mapFragment;
    public InAppPurchases inAppPurchases;
    public StartupViewModel startupViewModel;
    /**
     * Holds the action mode started by beginActionMode; dismissActionMode finishes and clears it
     * before each navigation, so a contextual bar does not outlive the screen that opened it.
     */
    public ActionMode actionMode;
    public ActivityLauncher deepLinkHandler;
    public SplashDialogFragment splashDialog;
    /**
     * Set when registration was requested while a splash existed but no splashDialog reference was
     * held. It is saved across recreation and replayed onto the restored splash in onCreate.
     */
    public boolean forceRegistrationAfterSplash;


    /**
     * Pixel offset that hides the navigation bar: 0 when shown, otherwise the bar height (bottom
     * bar moves down by it) or the rail width (rail moves left by the negated value). Saved in the
     * bundle and re-applied in setupNavigationViews.
     */
    public int navigationBarTranslation;
    /**
     * Section that was selected before the latest selectMenuItem call; it is saved and restored
     * with the instance state.
     */
    public NavSection previousSelectedItem;

    public NavigationManager navigationManager;
    /**
     * Kept in a field so code that changes the selection programmatically can detach the listener
     * and reattach this same instance afterwards, without routing through onNavigationItemSelected
     * a second time.
     */
    public NavigationBarView.OnItemSelectedListener bottomNavigationListener;

    /**
     * The activity is the map fragment's listener and fans each event out to these entries in
     * registration order; registerMapListener keeps the list free of duplicates.
     */
    public final List<MapFragment.MapFragmentListener> mapListeners = new ArrayList<>();

    /**
     * Held in a final field so the same instance is passed to register in onStart and to
     * unregister in onStop; a new method reference each time would not match the registered one.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = this::onPreferenceChanged;

    /**
     * Receiver for the splash dialog's close broadcast, active only between onStart and onStop.
     */
    public final DialogEventListener splashListener = new DialogEventListener() {
        @Override
        public void onEvent() {
            // If the splash has already handed over to the registration dialog, startup dialogs
            // wait for that dialog's own close broadcast instead of running now.
            BaseModuleFragment currentFragment = getCurrentFragment();
            if (currentFragment != null && currentFragment.isDialogShowing(TAG_REGISTRATION_SCREEN_DIALOG))
                return;

            // The map is told the splash closed before the dms check, so this runs in every build;
            // only the startup dialog chain is skipped when the dms flag is on.
            getMapFragment(MainActivity.this).withMapBox(MapBoxFragment.MapController::onSplashScreenClosed);

            if (getResources().getBoolean(R.bool.dms__enabled)){
                return;
            }

            onDialogDismissed(MainActivity.this);
        }
    };

    /**
     * Receiver for the registration dialog, filtered by its tag; once that dialog closes, the
     * startup dialogs run unless the dms flag is on.
     */
    public final DialogEventListener registrationListener = new DialogEventListener() {
        @Override
        public void onEvent() {

            if (getResources().getBoolean(R.bool.dms__enabled)) {
                return;
            }
            onDialogDismissed(MainActivity.this);
        }
    };


    /**
     * Used as a hover listener: the hand cursor is set for mouse pointers over the view, and
     * returning true marks the hover event as consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static boolean setHandPointerIcon(View v, MotionEvent event) {
        v.setPointerIcon(PointerIcon.getSystemIcon(v.getContext(), PointerIcon.TYPE_HAND));
        return true;
    }

    /**
     * Routes keyboard focus into the click listener set in onCreate, which opens full-text search;
     * losing focus does nothing.
     */
    public static void performClickOnFocus(EditText editText, View v, boolean hasFocus) {
        // workaround: to be able to navigate to full text search via keyboard
        if (hasFocus) {
            editText.performClick();
        }
    }

    /**
     * Setting any click listener makes the bar itself clickable, so taps on its empty area are
     * consumed by the bar instead of reaching views behind it.
     */
    public static void ignoreClick(View v) {
        // ignore clicks on the bottomNavigationView
    }


    public static MapFragment getMapFragment(MainActivity mainActivity) {
        return mainActivity.mapFragment;
    }

    public static LinearLayout getHeaderLayout(MainActivity mainActivity) {
        return mainActivity.headerLayout;
    }

    public static View getStatusBarPlaceholder(MainActivity mainActivity) {
        return mainActivity.statusBarPlaceholder;
    }

    /**
     * Shared entry point for both dialog receivers; showStartupDialogs shows at most one follow-up
     * per call.
     */
    public static void onDialogDismissed(MainActivity mainActivity) {
        mainActivity.showStartupDialogs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView to take effect on the
        // inflated views; it is read from the application entry in the manifest.
        loadSystemTheme();
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        ThemeUtils.applyStatusBarStyle(window, getApplicationContext());

        ThemeUtils.applyNavigationBarStyle(window, getApplicationContext());

        setContentView(com.zendelix.alpeadriatrail.R.layout.activity_main);

        proPaywallHelper = new ProPaywallHelper(this);

        // Only a recreated activity can carry the flag; a fresh launch starts with false.
        forceRegistrationAfterSplash = savedInstanceState != null && savedInstanceState.getBoolean(STATE_SHOW_FORCE_REGISTRATION_AFTER_SPLASH_SCREEN, false);
        // ViewModelProvider scoped to this activity returns the same instances after rotation, so
        // startup and banner state survive recreation.
        startupViewModel = new ViewModelProvider(MainActivity.this).get(StartupViewModel.class);
        bannerViewModel = new ViewModelProvider(MainActivity.this).get(BannerViewModel.class);

        // Restored before setupNavigationViews runs below, which applies this offset so a bar
        // hidden before recreation comes back hidden.
        navigationBarTranslation = savedInstanceState != null ?
                savedInstanceState.getInt(STATE_TRANSLATION_NAVIGATION_BAR_VIEW) : 0;

        // The map fragment is declared in the layout, so it already exists once setContentView has
        // returned.
        mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(com.zendelix.alpeadriatrail.R.id.map_fragment);
        navigationView = findViewById(com.zendelix.alpeadriatrail.R.id.nav_view);
        // Optional menu resource looked up by name; 0 means it is not in this build, and the menu
        // is then neither inflated nor registered with NavigationManager below.
        int navigationMenu = ResourceHelper.getIdentifier(this, "appbuilder__menu__main", "menu");
        if (navigationMenu != 0)
            navigationView.inflateMenu(navigationMenu);

        drawerLayout = findViewById(com.zendelix.alpeadriatrail.R.id.drawer_layout);
        // Header view index 0 is the header from the NavigationView layout; every header widget
        // below is found inside it.
        headerLayout = (LinearLayout) navigationView.getHeaderView(0);
        statusBarPlaceholder = headerLayout.findViewById(com.zendelix.alpeadriatrail.R.id.status_bar_placeholder);

        // Mirror navigation menu in header.
        mirrorMenuLayout = headerLayout.findViewById(com.zendelix.alpeadriatrail.R.id.header_layout_navigation_bar_view_mirror_menu);
        mirrorMenuLayout.setOnNavigationItemSelectedListener(this);
        // When the config flag is off, the mirror copy of the bottom bar is hidden, but
        // selectMenuItem still keeps its checked item in sync.
        if (!getResources().getBoolean(R.bool.menu__mirror_bottom_bar_to_main_menu)) {
            if (mirrorMenuLayout != null) mirrorMenuLayout.setVisibility(View.GONE);
        }

        // The activities menu is another optional, name-looked-up resource; when it exists it is
        // registered with NavigationManager further down, so its items can be resolved to
        // sections.
        activitiesMenuLayout = headerLayout.findViewById(com.zendelix.alpeadriatrail.R.id.header_layout_activities_menu);
        int activitiesMenu = ResourceHelper.getIdentifier(this, "appbuilder__menu__activities", "menu");
        if (activitiesMenu != 0)
            activitiesMenuLayout.inflateMenu(activitiesMenu);

        activitiesMenuLayout.setOnNavigationItemSelectedListener(this);

        loginButton = headerLayout.findViewById(com.zendelix.alpeadriatrail.R.id.btn_login);
        loginButton.setOnClickListener(this::onCommunityClick);

        organizationLabel = headerLayout.findViewById(com.zendelix.alpeadriatrail.R.id.label_organization);
        // Organization and tier labels start hidden; updateUserUi shows them only in dms builds
        // and only when the user data provides a value.
        organizationLabel.setVisibility(View.GONE);
        subscriptionTierLabel = headerLayout.findViewById(com.zendelix.alpeadriatrail.R.id.label_subscription_tier);
        subscriptionTierLabel.setVisibility(View.GONE);
        visualImageView = headerLayout.findViewById(com.zendelix.alpeadriatrail.R.id.image_view_visual);
        // An optional header image named menu__header is shown only if the resource exists; dms
        // builds hide it and swap the image in the drawer footer instead.
        int visual = ResourceHelper.getIdentifier(this, "menu__header", "drawable");
        if (visual != 0) {
            visualImageView.setImageResource(visual);
            visualImageView.setVisibility(View.VISIBLE);
        } else {
            visualImageView.setVisibility(View.GONE);
        }

        if(getResources().getBoolean(R.bool.dms__enabled)){
            visualImageView.setVisibility(View.GONE);
            ((ImageView) findViewById(com.zendelix.alpeadriatrail.R.id.hamburger_footer))
                    .setImageResource(com.zendelix.alpeadriatrail.R.drawable.zendelix_dms_hamburger);
        }

        // The search field works as a button: both a click and keyboard focus open full-text
        // search rather than letting the user type in place.
        EditText editText = headerLayout.findViewById(com.zendelix.alpeadriatrail.R.id.edit_text_start_search);
        editText.setOnClickListener(this::onStartSearchClick);
        editText.setOnFocusChangeListener((v, hasFocus) -> performClickOnFocus(editText, v, hasFocus));

        startProMembershipLayout = headerLayout.findViewById(com.zendelix.alpeadriatrail.R.id.btn_layout_start_pro_membership);
        Button startProButton = headerLayout.findViewById(com.zendelix.alpeadriatrail.R.id.btn_start_pro_membership);
        startProButton.setOnClickListener(this::openProPaywall);
        startProButton.setOnHoverListener(MainActivity::setHandPointerIcon);

        navigationView.setNavigationItemSelectedListener(this);

        // Must run before NavigationManager is created, because bottomNavigation is assigned
        // inside it and its menu is registered right after.
        setupNavigationViews(findViewById(com.zendelix.alpeadriatrail.R.id.bottom_navigation_view),
            findViewById(com.zendelix.alpeadriatrail.R.id.navigation_rail_view));

        // NavigationManager swaps section fragments in main_fragment_container and maps menu item
        // ids to NavSection values; only menus registered through addMenu can be resolved by it.
        navigationManager = new NavigationManager(this,
                getSupportFragmentManager(), com.zendelix.alpeadriatrail.R.id.main_fragment_container);
        navigationManager.setListener(this);
        navigationManager.addMenu(R.menu.appbuilder__menu__bottom_bar, bottomNavigation.getMenu());
        if (navigationMenu != 0)
            navigationManager.addMenu(navigationMenu, navigationView.getMenu());

        // The static footer is registered from a separately built copy of the menu, while the
        // drawer inflates the same resource for display on the next line.
        navigationManager.addMenu(com.zendelix.alpeadriatrail.R.menu.menu_main_static_footer, new MenuBuilder(this).inflate(
            com.zendelix.alpeadriatrail.R.menu.menu_main_static_footer).build());
        // Inflated after the main menu, so the footer items appear below it in the drawer.
        navigationView.inflateMenu(com.zendelix.alpeadriatrail.R.menu.menu_main_static_footer);

        // set icon color and text color of emergency entry in static footer
        MenuItem emergencyMenuItem = navigationView.getMenu().findItem(com.zendelix.alpeadriatrail.R.id.menu_main_static_footer_emergency_call);
        if (emergencyMenuItem != null) {
            // Clearing the drawer-wide icon tint lets each icon keep its own colour, which is what
            // allows the red tint set on the emergency item to show.
            navigationView.setItemIconTintList(null);
            ThemeUtils.tintMenuItem(this, emergencyMenuItem, com.zendelix.alpeadriatrail.R.color.oa_red_delete);
        }

        if (activitiesMenu != 0)
            navigationManager.addMenu(activitiesMenu, activitiesMenuLayout.getMenu());

        // When NavigationManager changes a registered menu, invalidateMenu redraws whichever view
        // owns that menu.
        navigationManager.setOnMenuChangedListener(this::invalidateMenu);

        // On recreation the fragment state is restored and the saved checked item reselected
        // without going through the selection listener; -1 means no bottom item was checked when
        // the state was saved.
        if (savedInstanceState != null) {
            navigationManager.restoreState(savedInstanceState.getParcelable(STATE_FRAGMENT_ADAPTER), getClassLoader());
            int selectedItemId = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_BAR_VIEW_ITEM, -1);
            if (selectedItemId != -1)
                selectMenuItem(bottomNavigation.getMenu().findItem(selectedItemId));
            previousSelectedItem = (NavSection) savedInstanceState.getSerializable(STATE_PREVIOUS_SELECTED_NAVIGATION_BAR_VIEW_ITEM);
        } else {
            // On a fresh start the first bottom-bar item is both shown in the container and marked
            // as selected.
            navigationManager.showItem(bottomNavigation.getMenu().getItem(0));
            selectMenuItem(bottomNavigation.getMenu().getItem(0));
        }

        CurrentUserStore currentUserStore = new ViewModelProvider(MainActivity.this).get(CurrentUserStore.class);
        // Both observers follow this activity's lifecycle: user changes refresh the header, banner
        // changes refresh the community badge.
        currentUserStore.getUser().observe(MainActivity.this, this::updateUserUi);
        bannerViewModel.getBanners().observe(MainActivity.this, this::updateCommunityBadge);

        // Purchase observers exist only when in-app purchases are enabled; inAppPurchases
        // otherwise stays null, which onResume and checkPurchases test for.
        if (getResources().getBoolean(R.bool.in_app_purchases__enabled)) {
            inAppPurchases = new ViewModelProvider(MainActivity.this).get(InAppPurchasesViewModel.class);
            inAppPurchases.getPurchaseState().observe(MainActivity.this, this::onPurchaseStateChanged);
            inAppPurchases.getPurchaseResult().observe(MainActivity.this, this::onPurchaseSuccess);
        }

        boolean isOpenHandled;

        deepLinkHandler = new ActivityLauncher(this, this);
        // A relaunch from recents counts as handled without the intent being processed, so an old
        // deep link is not replayed and no splash is shown. Otherwise the deep link is tried
        // first, then a share intent, stopping at the first that handles it.
        if (ActivityLauncher.hasFlag(getIntent(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                || deepLinkHandler.handleDeepLink(this, getIntent(), mapFragment)
                || deepLinkHandler.handleSharedIntent(this, getIntent(), mapFragment)) {
            LaunchHelper.onDeepLinkStart(this);
            isOpenHandled = true;
        } else {
            LaunchHelper.onRegularStart(this);
            isOpenHandled = false;
        }

        // One-time startup work runs only on a fresh launch, not on recreation after rotation or
        // process restore.
        if (savedInstanceState == null) {
            PermissionHelper.requestNotificationPermission(this);

            OAApplication.refreshUser(this);

            FeatureChecker.initialize(this);

            trackAppOpen();

            IxvaVioHelper ixvaVioHelper = new IxvaVioHelper(this);
            Utils utils = RepositoryManager.instance(this).utils();
            // Pending sync data is cleaned up with the current recording's track id passed along;
            // the job is started asynchronously with no result callback.
            utils.cleanupPendingSyncData(new String[]{ixvaVioHelper.getTrackId()}).async(null);

            // An unfinished recording takes priority over the splash: the track recorder section
            // opens, or, when it has no menu entry, the recorder fragment is pushed onto the back
            // stack.
            if (ixvaVioHelper.getRecordingState() != RecordingStatus.State.STOPPED) {
                if (!navigateToSection(NavSection.TRACK_RECORDER))
                    openFragment(IxvaVioModuleFragment.newInstance(MainActivity.this), null);
            } else if(!isOpenHandled && getResources().getBoolean(R.bool.splash__enabled)) {
                // The tag lookup avoids adding a second splash when one is already attached to the
                // fragment manager.
                if (getSupportFragmentManager().findFragmentByTag(TAG_SPLASH_SCREEN_DIALOG) == null) {
                    splashDialog = SplashDialogFragment.newInstance();
                    splashDialog.show(getSupportFragmentManager(), TAG_SPLASH_SCREEN_DIALOG);
                    if(forceRegistrationAfterSplash)
                        splashDialog.showRegistrationAfterClose();
                }
            }
        } else {
            // A splash restored with the activity takes over a registration request saved before
            // recreation, and later ones through splashDialog.
            splashDialog = (SplashDialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_SPLASH_SCREEN_DIALOG);
            if (splashDialog != null && forceRegistrationAfterSplash)
                splashDialog.showRegistrationAfterClose();
        }
        // Applies the recorder item's title and icon for the current state right away, before any
        // preference change arrives.
        updateIxvaVioMenuItem();

        // Runs once after the first layout pass: sets the header's status-bar spacer to 20dp, then
        // attaches the remote menu fragment. The listener removes itself first, so later layouts
        // do not repeat this work.
        headerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getStatusBarPlaceholder(MainActivity.this).getLayoutParams().height = DisplayUtils.dpToPx(MainActivity.this, 20.0f);
                getHeaderLayout(MainActivity.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The activity may be finishing or destroyed by the time layout completes; isAlive
                // keeps the transaction from being committed into a fragment manager that can no
                // longer take it.
                if (!FragmentUtils.isAlive(MainActivity.this)) {
                    return;
                }
                // commitNow attaches the remote menu fragment synchronously, so it exists by the
                // time this callback returns.
                getSupportFragmentManager().beginTransaction()
                        .replace(com.zendelix.alpeadriatrail.R.id.remote_menu_fragment_container, RemoteMenuFragment.newInstance(MainActivity.this))
                        .commitNow();
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        //noinspection SuspiciousNameCombination
        outState.putInt(STATE_TRANSLATION_NAVIGATION_BAR_VIEW, navigationBarTranslation);
        // Saves the bar offset, NavigationManager's fragment state, the checked bottom-bar id (-1
        // if none), the previous section and the pending registration flag, matching the reads in
        // onCreate.
        outState.putParcelable(STATE_FRAGMENT_ADAPTER, navigationManager.saveState());
        outState.putInt(STATE_SELECTED_NAVIGATION_BAR_VIEW_ITEM, getSelectedMenuItemId());
        outState.putSerializable(STATE_PREVIOUS_SELECTED_NAVIGATION_BAR_VIEW_ITEM, previousSelectedItem);
        outState.putBoolean(STATE_SHOW_FORCE_REGISTRATION_AFTER_SPLASH_SCREEN, forceRegistrationAfterSplash);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Local broadcasts are not kept for later delivery, so dialog closes and preference
        // changes that happen while the activity is stopped never reach these listeners.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(splashListener, DialogEventListener.filterFor(SplashDialogFragment.class));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(registrationListener, DialogEventListener.filterForTag(RegistrationDialog.class, TAG_REGISTRATION_SCREEN_DIALOG));
        IxvaVioHelper.registerListener(getApplicationContext(), preferenceListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(splashListener);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(registrationListener);
        IxvaVioHelper.unregisterListener(getApplicationContext(), preferenceListener);
    }

    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Fires for any preference key delivered through the recorder helper's listener; the menu
        // item is refreshed only when the navigation feature is enabled.
        if (NavigationFeature.isEnabled(getApplicationContext()))
            updateIxvaVioMenuItem();
    }

    /**
     * Sets the recorder item's title to the short navigation label while navigation mode is active
     * and swaps in a dedicated icon while recording; null title and icon are passed when not in
     * those states.
     */
    public final void updateIxvaVioMenuItem(){
        MenuItem ixvaVioMenuItem = navigationManager.findMenuItem(NavSection.TRACK_RECORDER);
        if (ixvaVioMenuItem == null)
            return;

        IxvaVioHelper ixvaVioHelper = new IxvaVioHelper(this);
        boolean isNavigationActive = ixvaVioHelper.getModeKind() == IxvaVioMode.Kind.NAVIGATION;
        boolean isRecording = ixvaVioHelper.getRecordingState() == RecordingStatus.State.STARTED;
        String navigationTitle = isNavigationActive ? getString(R.string.nav_start_short) : null;
        Drawable navigationIcon = null;
        if (isRecording) {
            // Tint mode DST keeps the drawable's own colours and ignores the menu tint, so the
            // recording icons show as drawn; SRC_IN in the other branch recolours the icon with
            // the tint.
            MenuItemCompat.setIconTintMode(ixvaVioMenuItem, PorterDuff.Mode.DST);
            // The icon variant depends on the item's checked state, which is why selectMenuItem
            // calls this method again after each selection change.
            navigationIcon = ContextCompat.getDrawable(getApplicationContext(), ixvaVioMenuItem.isChecked() ?
                            com.zendelix.alpeadriatrail.R.drawable.menu_track_recorder_icon_selected_and_navigation_active
                    : com.zendelix.alpeadriatrail.R.drawable.menu_track_recorder_icon_not_selected_and_navigation_active);

        } else {
            MenuItemCompat.setIconTintMode(ixvaVioMenuItem, PorterDuff.Mode.SRC_IN);
        }

        navigationManager.updateMenuItem(NavSection.TRACK_RECORDER, navigationTitle, navigationIcon);
    }

    /**
     * Reads the application theme of this app's own package from PackageManager; the checked
     * lookup exception is wrapped and rethrown, ending onCreate.
     */
    public final void loadSystemTheme() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            setTheme(info.applicationInfo.theme);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public BaseModuleFragment getCurrentFragment() {
        // Returns null until navigationManager is created in onCreate, so callers that run earlier
        // get null rather than an exception.
        return navigationManager != null ? navigationManager.getCurrentFragment() : null;
    }

    @SuppressLint("RestrictedApi")
    public final void invalidateMenu(Menu menu) {
        if (menu == bottomNavigation.getMenu()) {
            bottomNavigation.invalidate();
        } else if (menu == navigationView.getMenu()) {
            navigationView.invalidate();
        } else if (menu == activitiesMenuLayout.getMenu()) {
            activitiesMenuLayout.invalidate();
        }
    }

    /**
     * Runs on every current-user change. A signed-in non-pro user sees the pro button when pro is
     * available and never the login button; a signed-out user sees the login button and may be
     * sent into the registration flow.
     */
    public final void updateUserUi(@Nullable User user) {
        if (user != null) {
            if ((user.getMembership() == null || !user.getMembership().isProUser()) && FeatureChecker.isProAvailable(this)) {
                // Tracked each time this branch runs, so it counts user updates that reveal the
                // button, not drawer openings.
                Analytics.trackPaywallShown(Analytics.Source.MENU);

                startProMembershipLayout.setVisibility(View.VISIBLE);
            } else {
                startProMembershipLayout.setVisibility(View.GONE);
            }

            loginButton.setVisibility(View.GONE);
        } else {
            RegistrationState registrationState = new RegistrationState(getApplicationContext());
            // Registration on launch is started only when the config flag is on and the stored
            // registration state is not yet done.
            if (getResources().getBoolean(R.bool.community__show_registration_on_launch) && !registrationState.isDone())
                startSetupFlow();

            startProMembershipLayout.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }

        // The user is stored before the dms check below, so the session store is updated in every
        // build, including with null after sign-out.
        UserSessionStore.setUser(user);

        // From here on the organization and subscription tier are shown.
        if (!getResources().getBoolean(R.bool.dms__enabled)) {
            return;
        }

        RepositoryManager repositoryManager= RepositoryManager.instance(getApplicationContext());

        if(user == null){
            startSetupFlow();
            return;
        }

        // Shows the title of the organization matching the stored active organization id; when an
        // id is stored but no organization matches, the label keeps whatever state it had.
        String activeOrganizationId = repositoryManager.get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
        if (activeOrganizationId != null) {
            LogonOrganization currentOrganization = UserNameFormatter.findOrganization(user, activeOrganizationId);
            if (currentOrganization != null) {
                organizationLabel.setVisibility(View.VISIBLE);
                organizationLabel.setText(currentOrganization.getTitle());
            }
        } else {
            organizationLabel.setVisibility(View.GONE);
        }

        if(user.getMembership() != null && user.getMembership().getTitle() != null) {
            subscriptionTierLabel.setVisibility(View.VISIBLE);
            subscriptionTierLabel.setText(user.getMembership().getTitle());

            // Pro-plus and pro members get the same 16dp pro icon beside the tier title; any other
            // tier has the compound drawable cleared.
            if (UserNameFormatter.isProPlus(user.getMembership())) {
                subscriptionTierLabel.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(), com.zendelix.alpeadriatrail.R.drawable.ic_pro_16dp), null, null, null);
            } else if (user.getMembership().isProUser()) {
                subscriptionTierLabel.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(), com.zendelix.alpeadriatrail.R.drawable.ic_pro_16dp), null, null, null);
            } else{
                subscriptionTierLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        } else {
            subscriptionTierLabel.setVisibility(View.GONE);
        }


        // Reached only for signed-in users in dms builds, because the method returns earlier in
        // every other case.
        updatePermissionFilters(user);
        OAApplication.refreshUser(this);
    }

    /**
     * For each of facility, POI, offer and event, builds a filter shaped like {parameters: [{name:
     * type, value: raw type, type: raw multi-value}]} and enables it in the search section only if
     * the user's permissions for that type contain VIEW_OF; the four blocks differ only in the
     * type.
     */
    public final void updatePermissionFilters(User user) {
        OoiType facilityType = OoiType.FACILITY;
        Set<Permission> facilityPermissions = UserNameFormatter.getPermissions(user, facilityType);
        ObjectNode facilityFilter = ObjectMappers.getSharedMapper().createObjectNode();
        ArrayNode facilityParameters = ObjectMappers.getSharedMapper().createArrayNode();
        ObjectNode facilityParameter = ObjectMappers.getSharedMapper().createObjectNode().put("name", "type")
                .put("value", facilityType.mRawValue);
        // ObjectNode.set and ArrayNode.add return the node they were called on, so facilityNode is
        // the same object as facilityFilter, with the parameter array inside it.
        ObjectNode facilityNode = facilityFilter.set("parameters",
                facilityParameters.add(facilityParameter.put("type", Parameter.Type.MULTI_VALUE.mRawValue)));
        this.navigationManager.setFilterEnabled(NavSection.SEARCH, facilityNode, facilityPermissions.contains(Permission.VIEW_OF));

        OoiType poiType = OoiType.POI;
        Set<Permission> poiPermissions = UserNameFormatter.getPermissions(user, poiType);
        ObjectNode poiNode = ObjectMappers.getSharedMapper().createObjectNode()
                .set("parameters",
                ObjectMappers.getSharedMapper().createArrayNode()
                .add(ObjectMappers.getSharedMapper().createObjectNode().put("name", "type")
                .put("value", poiType.mRawValue).put("type", Parameter.Type.MULTI_VALUE.mRawValue)));
        this.navigationManager.setFilterEnabled(NavSection.SEARCH, poiNode, poiPermissions.contains(Permission.VIEW_OF));

        OoiType offerType = OoiType.OFFER;
        Set<Permission> offerPermissions = UserNameFormatter.getPermissions(user, offerType);
        ObjectNode offerNode = ObjectMappers.getSharedMapper().createObjectNode()
                .set("parameters",
                ObjectMappers.getSharedMapper().createArrayNode()
                .add(ObjectMappers.getSharedMapper().createObjectNode().put("name", "type")
                .put("value", offerType.mRawValue).put("type", Parameter.Type.MULTI_VALUE.mRawValue)));
        this.navigationManager.setFilterEnabled(NavSection.SEARCH, offerNode, offerPermissions.contains(Permission.VIEW_OF));

        OoiType eventType = OoiType.EVENT;
        Set<Permission> eventPermissions = UserNameFormatter.getPermissions(user, eventType);
        ObjectNode eventNode = ObjectMappers.getSharedMapper().createObjectNode()
                .set("parameters",
                ObjectMappers.getSharedMapper().createArrayNode()
                .add(ObjectMappers.getSharedMapper().createObjectNode().put("name", "type")
                .put("value", eventType.mRawValue).put("type", Parameter.Type.MULTI_VALUE.mRawValue)));
        this.navigationManager.setFilterEnabled(NavSection.SEARCH, eventNode, eventPermissions.contains(Permission.VIEW_OF));
    }

    /**
     * Checks in order: an email-info banner puts a "?" badge on the community item; otherwise a
     * confirm-email banner clears the badge and switches to the community section; otherwise the
     * badge is cleared. Nothing changes when the community item is not in the bottom bar.
     */
    public final void updateCommunityBadge(List<ProfileBanner> banners) {
        Optional<ProfileBanner> emailInfoBanner = banners.stream().filter(this::isEmailConfirmInfoBanner).findAny();

        MenuItem communityMenuItem = navigationManager.findMenuItem(NavSection.COMMUNITY);
        if (communityMenuItem != null && bottomNavigation.getMenu().findItem(communityMenuItem.getItemId()) != null) {
            if (emailInfoBanner.isPresent()) {
                BadgeDrawable badgeDrawable = bottomNavigation.getOrCreateBadge(communityMenuItem.getItemId());
                badgeDrawable.setBackgroundColor(Color.parseColor("#FF8C1A"));
                badgeDrawable.setText("?");
            } else if (banners.stream().anyMatch(this::isConfirmEmailBanner)) {
                bottomNavigation.removeBadge(communityMenuItem.getItemId());

                // Compared with the current section so repeated banner updates do not navigate
                // again while the community section is already shown.
                if (getSelectedSection() != NavSection.COMMUNITY) {
                    navigateToSection(NavSection.COMMUNITY);
                }
            } else {
                bottomNavigation.removeBadge(communityMenuItem.getItemId());
            }
        }
    }

    /**
     * Banners are identified by name compared against a string resource, so the resource text must
     * equal the name the banner carries.
     */
    public final boolean isConfirmEmailBanner(ProfileBanner banner) {
        return Objects.equals(banner.getName(), getString(com.zendelix.alpeadriatrail.R.string.banner_name_needs_confirm_email));
    }

    public final boolean isEmailConfirmInfoBanner(ProfileBanner banner) {
        return Objects.equals(banner.getName(), getString(com.zendelix.alpeadriatrail.R.string.banner_name_confirm_email_info));
    }

    /**
     * Login is opened through the current section fragment; with no current fragment the click
     * only closes the drawer.
     */
    public final void onCommunityClick(View v) {
        drawerLayout.closeDrawer(GravityCompat.START, true);
        BaseModuleFragment currentFragment = getCurrentFragment();
        if (currentFragment != null)
            ModuleNavigator.openLogin(currentFragment, false, NavSection.COMMUNITY);
    }

    /**
     * Tracks the click, closes the drawer and asks ModuleNavigator to show the paywall from the
     * current fragment under the pro membership tag.
     */
    public final void openProPaywall(View v) {
        Analytics.trackPaywallClick(Analytics.Source.MENU);

        drawerLayout.closeDrawer(GravityCompat.START, true);

        BaseModuleFragment baseFragment = getCurrentFragment();
        ModuleNavigator.showPaywall(baseFragment, TAG_PRO_MEMBERSHIP_DIALOG);
    }

    @Override
    public void onMenuSelected(RemoteMenuFragment fragment, com.zendelix.sdk.objects.project.menu.Menu menuItem) {
        drawerLayout.closeDrawer(GravityCompat.START, true);

        // Open a project related page
        kotlin.Pair<Boolean, MenuItem> pair = navigationManager.openMenu(menuItem);
        if (pair != null && pair.getFirst()) {
            dismissActionMode();
            setContentAccessible(false);
            selectMenuItem(pair.getSecond());
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START, true);

        // The footer's emergency entry opens the phone's dialer with the emergency number.
        if (item.getItemId() == com.zendelix.alpeadriatrail.R.id.menu_main_static_footer_emergency_call) {
            // ACTION_DIAL opens the dialer with the number filled in and needs no call permission;
            // the item returns true without becoming a selected section.
            startActivity(new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + getString(com.zendelix.alpeadriatrail.R.string.emergency_number))));
            return true;
        }

        // selectItem returns null for ids NavigationManager cannot resolve; returning false then
        // tells the menu view not to mark the item as checked.
        MenuItem selectedItem = navigationManager.selectItem(item.getItemId());
        if (selectedItem != null) {
            dismissActionMode();
            setFullscreen(false);
            setContentAccessible(false);

            // If item is already selected, we need to give hint to current fragment that it might need to pop back stack
            boolean alreadySelected = bottomNavigation != null && bottomNavigation.getSelectedItemId() == item.getItemId();
            boolean containsMenuItem = bottomNavigation != null && bottomNavigation.getMenu().findItem(item.getItemId()) != null;

            // Reselection is reported only for an item that lives in the bottom bar and is already
            // checked there, such as tapping the checked bottom item again.
            if (alreadySelected && containsMenuItem) {
                BaseModuleFragment currentFragment = getCurrentFragment();
                if (currentFragment != null && FragmentUtils.isActive(currentFragment)) {
                    currentFragment.onReselected();
                }
            }

            selectMenuItem(selectedItem);

            return true;
        }

        return false;
    }

    @Override
    public boolean navigateToSection(@NonNull NavSection section) {
        return navigateToSection(section, null);
    }

    @Override
    public boolean navigateToSection(@NonNull NavSection section, @Nullable Intent intent) {
        MenuItem menuItem = navigationManager.navigateTo(section, intent);
        if (menuItem != null) {
            dismissActionMode();
            setFullscreen(false);

            MenuItem bottomNavigationMenuItem = bottomNavigation.getMenu().findItem(menuItem.getItemId());
            if ((bottomNavigationMenuItem != null) && !bottomNavigationMenuItem.isChecked()) {
                // The listener is detached while the selection is set, so setSelectedItemId does
                // not re-enter onNavigationItemSelected and navigate a second time.
                bottomNavigation.setOnItemSelectedListener(null);
                bottomNavigation.setSelectedItemId(bottomNavigationMenuItem.getItemId());
                bottomNavigation.setOnItemSelectedListener(bottomNavigationListener);
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean openSection(@NonNull NavSection navSection, @Nullable Intent intent) {
        return navigationManager.open(navSection, intent);
    }

    @Override
    public boolean hasSection(@NonNull NavSection navSection) {
        return navigationManager.hasSection(navSection);
    }

    @Override
    public boolean hasSectionVisible(@NonNull NavSection navSection) {
        // Visible here means NavigationManager finds a menu item for the section.
        return navigationManager.findMenuItem(navSection) != null;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        if ((mapFragment != null) && (mapFragment.isFullscreen() != fullscreen)) {
            mapFragment.toggleFullscreen();
        }
    }

    @Override
    public boolean isFullscreen() {
        return (mapFragment != null) && mapFragment.isFullscreen();
    }

    @Override
    public void setContentAccessible(boolean accessible) {
        // NO_HIDE_DESCENDANTS hides the view and all of its children from accessibility services;
        // YES makes them reachable again.
        int importantForAccessibility = accessible ?
                View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
        if ((mapFragment != null) && (mapFragment.getView() != null))
            mapFragment.getView().setImportantForAccessibility(importantForAccessibility);
        View elevationProfileView = findViewById(com.zendelix.alpeadriatrail.R.id.elevation_profile_view);
        if (elevationProfileView != null)
            elevationProfileView.setImportantForAccessibility(importantForAccessibility);
        Fragment fragment = getCurrentFragment();
        if (fragment != null && FragmentUtils.isActive(fragment)) {
            // The map snippet lives in the current fragment's child fragment manager, so it is
            // looked up there only while that fragment is active.
            Fragment mapSnippetFragment = fragment.getChildFragmentManager().findFragmentByTag(BaseModuleFragment.TAG_MAP_SNIPPET_FRAGMENT);
            if (mapSnippetFragment != null && mapSnippetFragment.getView() != null)
                mapSnippetFragment.getView().setImportantForAccessibility(importantForAccessibility);
        }
    }

    @Override
    public void finishAll() {
        dismissActionMode();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry before the
        // activity finishes.
        if (FragmentUtils.isAlive(this) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        finish();
    }

    @Override
    public void showDialog(BaseDialogFragment dialogFragment, String frgTag) {
        // Dialogs are shown through the current section fragment; when there is none the request
        // is dropped.
        BaseFragment currentFragment = getCurrentFragment();

        if (currentFragment != null) {
            currentFragment.showDialogFragment(dialogFragment, frgTag);
        }
    }

    @Override
    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START, true);
    }

    @Override
    public void openFragment(BaseModuleFragment fragment, List<Pair<View, String>> sharedElements) {
        openFragment(fragment, null, sharedElements);
    }

    @Override
    public void openFragment(BaseModuleFragment fragment, Intent intent, List<Pair<View, String>> sharedElements) {
        openFragment(fragment, null, intent, sharedElements);
    }

    @Override
    public void openFragment(BaseModuleFragment fragment, String frgBackStackTag, Intent intent, List<Pair<View, String>> sharedElements) {
        if (fragment == null) {
            return;
        }

        if (!FragmentUtils.isAlive(this))
            return;

        dismissActionMode();
        setFullscreen(false);

        // Reordering is allowed, which the AndroidX fragment manager expects for transactions that
        // carry shared element transitions.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction().setReorderingAllowed(true);

        if (sharedElements != null && !sharedElements.isEmpty()) {
            // A transition name may be added only once per transaction, so entries with a null
            // view or name, or with a name already used, are skipped; the first view given for a
            // name wins.
            Set<String> knownTransitions = new HashSet<>();
            for (Pair<View, String> sharedElement : sharedElements) {
                if ((sharedElement != null) && (sharedElement.first != null) && (sharedElement.second != null)
                        && !knownTransitions.contains(sharedElement.second)) {
                    ft.addSharedElement(sharedElement.first, sharedElement.second);
                    knownTransitions.add(sharedElement.second);
                }
            }
        }

        // Intent extras are copied into the fragment arguments under ARG_INTENT_DATA while keeping
        // existing arguments; when extraction yields null the arguments are left untouched.
        if (intent != null) {
            Bundle args = fragment.getArguments();
            if (args == null) { args = new Bundle(); }
            Bundle copyBundle = ActivityLauncher.extractIntentData(intent);
            if (copyBundle != null) {
                args.putBundle(BaseModuleFragment.ARG_INTENT_DATA, copyBundle);
                fragment.setArguments(args);
            }
        }

        // The default back-stack name is the fragment's class name, so popBackStack with that name
        // can later return to this entry.
        if (frgBackStackTag == null) {
            frgBackStackTag = fragment.getClass().getName();
        }
        ft.replace(com.zendelix.alpeadriatrail.R.id.main_fragment_container, fragment)
                .addToBackStack(frgBackStackTag)
                .commit();
    }

    @Override
    @NonNull
    public ActionMode beginActionMode(@NonNull ActionMode.Callback callback) {
        actionMode = startSupportActionMode(callback);
        return actionMode;
    }

    public void dismissActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void popBackStack() {
        popBackStack(null);
    }

    @Override
    public void popBackStack(String frgBackStackTag) {
        if (!FragmentUtils.isAlive(this))
            return;

        if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            dismissActionMode();
            setFullscreen(false);
            if (frgBackStackTag != null) {
                getSupportFragmentManager().popBackStack(frgBackStackTag, 0);
            } else {
                getSupportFragmentManager().popBackStack();
            }

            BaseModuleFragment currentFragment = getCurrentFragment();
            if (currentFragment != null)
                currentFragment.onBackStackPopped();
        }
    }

    /**
     * Syncs the checked item of the bottom bar and the mirror menu to the given item without
     * firing their listeners. previousSelectedItem is recorded even when the item is not in the
     * bottom bar, but the views change only if it is.
     */
    public final void selectMenuItem(MenuItem navigationItem) {

        // we only want to change things if we really have a new item
        if ((navigationItem == null) || (bottomNavigation == null))
            return;

        // Read before the new check is set, so it captures the section being left.
        previousSelectedItem = getSelectedSection();

        MenuItem menuItem = bottomNavigation.getMenu().findItem(navigationItem.getItemId());
        // item needs to be in the bottom navigation bar!
        if (menuItem != null) {
            bottomNavigation.setOnItemSelectedListener(null);
            bottomNavigation.setSelectedItemId(menuItem.getItemId());
            bottomNavigation.setOnItemSelectedListener(bottomNavigationListener);

            if (mirrorMenuLayout != null) {
                mirrorMenuLayout.setOnNavigationItemSelectedListener(null);
                mirrorMenuLayout.setSelectedItemId(navigationItem.getItemId());
                mirrorMenuLayout.setOnNavigationItemSelectedListener(MainActivity.this);
            }
            updateIxvaVioMenuItem();
        }
    }

    public final NavSection getSelectedSection() {
        return navigationManager.getSection(getSelectedMenuItemId());
    }

    public final int getSelectedMenuItemId() {
        // Scans the bottom-bar menu for the checked item and returns its id, or -1 when no item is
        // checked.
        Menu menu = bottomNavigation.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null && item.isChecked()) {
                return item.getItemId();
            }
        }
        return -1;
    }

    @Override
    public void onExpand() {
        // Forwards the map panel's expand and collapse to the current section fragment; with no
        // fragment the event is dropped.
        BaseModuleFragment currentFragment = navigationManager.getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onNavigationExpand();
        }
    }

    @Override
    public void onCollapse() {
        BaseModuleFragment currentFragment = navigationManager.getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onNavigationCollapse();
        }
    }

    /**
     * Both views stay in the layout: one is shown and becomes bottomNavigation, depending on
     * ThemeUtils.useNavigationRail. The saved offset is applied to both, moving the bottom bar
     * down and the rail left by the same amount.
     */
    public final void setupNavigationViews(BottomNavigationView bottomNavigationView, NavigationRailView navigationRailView) {
        bottomNavigationView.setTranslationY(navigationBarTranslation);
        navigationRailView.setTranslationX(-navigationBarTranslation);
        View headerView = navigationRailView.getHeaderView();
        if (headerView != null) {
            headerView.setOnClickListener(this::onHeaderClick);
        }
        if (ThemeUtils.useNavigationRail(this)) {
            ThemeUtils.setupNavigationRail(navigationRailView);
            bottomNavigation = navigationRailView;
            navigationRailView.setVisibility(View.VISIBLE);
            bottomNavigationView.setVisibility(View.GONE);
        } else {
            bottomNavigation = bottomNavigationView;
            navigationRailView.setVisibility(View.GONE);
            bottomNavigationView.setVisibility(View.VISIBLE);
        }
        bottomNavigation.setOnClickListener(MainActivity::ignoreClick);
        // The listener captures both views, so onBottomNavItemSelected can copy the selection to
        // the hidden one.
        bottomNavigationListener = item -> onBottomNavItemSelected(bottomNavigationView, navigationRailView, item);
        bottomNavigation.setOnItemSelectedListener(bottomNavigationListener);

        // use a readable selection color when the generated bottom bar colors have too little contrast
        Context applicationContext = getApplicationContext();
        // With custom colours and a non-inverted bar, when the generated selected-text colour
        // contrasts with black below 4.5 (for example 3.2), checked items switch to white and
        // other items use the generated text colour. States are matched in order, so the checked
        // state takes the first colour.
        if (ThemeUtils.hasCustomColors(applicationContext)
                && !applicationContext.getResources().getBoolean(R.bool.customer_colors__bottom_bar_inverted)
                && ColorUtils.contrastRatio(ContextCompat.getColor(applicationContext,
                R.color.customer_colors__appbuilder_generated_bottom_bar_text_selected),
                ContextCompat.getColor(applicationContext, R.color.oa_black)) < 4.5) {
            int[][] states = {{android.R.attr.state_checked}, {android.R.attr.state_enabled}};
            int[] colors = {ContextCompat.getColor(applicationContext, R.color.oa_white),
                    ContextCompat.getColor(applicationContext, R.color.customer_colors__appbuilder_generated_bottom_bar_text)};
            bottomNavigationView.setItemIconTintList(new ColorStateList(states, colors));
            bottomNavigationView.setItemTextColor(new ColorStateList(states, colors));
            navigationRailView.setItemIconTintList(new ColorStateList(states, colors));
            navigationRailView.setItemTextColor(new ColorStateList(states, colors));
        }
    }

    public final void onHeaderClick(View view) {
        // A click on the rail's header view opens the drawer.
        drawerLayout.open();
    }

    public final boolean onBottomNavItemSelected(BottomNavigationView bottomNavigationView, NavigationRailView navigationRailView, MenuItem item) {
        // After a successful selection the hidden view is checked as well, so the bar and the rail
        // always report the same selected item.
        boolean result = onNavigationItemSelected(item);
        if (result) {
            if (ThemeUtils.useNavigationRail(this)) {
                bottomNavigationView.setSelectedItemId(item.getItemId());
            } else {
                navigationRailView.setSelectedItemId(item.getItemId());
            }
        }

        return result;
    }

    public final void initServices() {
        ServiceInitializer.initialize(getApplicationContext());
    }

    public final void startSetupFlow() {
        // Chains service initialisation, run through block, with the registration check, run
        // through async, on the utility returned by new OAX(this).util().
        new OAX(this).util()
                .block(this::initServices)
                .async(this::showRegistrationIfNeeded);
    }

    public final void showRegistrationIfNeeded(Unit unit) {
        // This runs as a callback after initialisation, possibly once the activity is gone, so it
        // returns early when the activity is no longer alive.
        if (!FragmentUtils.isAlive(this)) {
            return;
        }

        int currentBackStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        Fragment splashScreen = getSupportFragmentManager().findFragmentByTag(TAG_SPLASH_SCREEN_DIALOG);
        // While a splash is showing, registration is postponed until it closes. Without a splash
        // reference the saved flag carries the request to the next onCreate.
        if (splashScreen != null) {
            if(splashDialog != null)
                splashDialog.showRegistrationAfterClose();
            else
                forceRegistrationAfterSplash = true;
        } else if(currentBackStackEntryCount == 0 || getResources().getBoolean(R.bool.dms__enabled)) {
            BaseModuleFragment fragment = getCurrentFragment();
            if (fragment != null)
                ModuleNavigator.showRegistration(fragment, TAG_REGISTRATION_SCREEN_DIALOG);
        }
    }

    /**
     * Shows at most one of, in priority order: tutorial wizard, survey popup, onboarding, partner
     * link or web page, and finally the purchase check. An earlier branch whose condition holds
     * blocks all later ones for this call.
     */
    public final void showStartupDialogs() {
        AppPrefs appPrefs = new AppPrefs(this.getApplicationContext());
        // Preferences are updated before the shouldShow checks below read them.
        appPrefs.update();

        SessionManager.restore(this);

        if (this.getResources().getBoolean(R.bool.tutorial_wizard__enabled) && appPrefs.shouldShow("tutorial_wizard_dialog")) {
            BaseModuleFragment currentFragment = this.getCurrentFragment();
            User currentUser = AppSettings.Companion.getInstance(this.getApplication()).getValue();

            // Pages: maps always, the route planner when enabled, the recorder and navigation
            // tutorial only for signed-in users, and the pro page for non-pro users when pro is
            // available. The last page is replaced by a copy carrying its end action, so [MAPS,
            // PAGE2] without pro becomes [MAPS, PAGE2 with CLOSE].
            List<WizardPage.Item> items = new ArrayList<>();
            items.add(new WizardPage.Item(ModuleNavigator.Destination.WIZARD_MAPS));
            if (this.getResources().getBoolean(R.bool.route_planner__enabled))
                items.add(new WizardPage.Item(ModuleNavigator.Destination.WIZARD_PAGE2));
            if (this.getResources().getBoolean(R.bool.track_recorder__enabled) && currentUser != null)
                items.add(new WizardPage.Item(ModuleNavigator.Destination.WIZARD_PAGE3));
            if (NavigationFeature.isEnabled(getApplicationContext()) && currentUser != null)
                items.add(new WizardPage.Item(ModuleNavigator.Destination.NAVIGATION_TUTORIAL_PAGE_3));

            if (FeatureChecker.isProAvailable(this) && (currentUser == null || currentUser.getMembership() == null || !currentUser.getMembership().isProUser())) {
                // Append the pro page and mark it as the last page
                items.add(new WizardPage.Item(ModuleNavigator.Destination.WIZARD_PAGE5));
                // The pro page that was just added is removed again and re-added with BECOME_PRO,
                // so it closes the wizard with that action.
                WizardPage.Item lastItem = items.remove(items.size() - 1);
                items.add(new WizardPage.Item(lastItem.getDestination(), WizardPage.Action.BECOME_PRO));
            } else {
                // Last page is the close page. We need to add the proper flag.
                WizardPage.Item lastItem = items.remove(items.size() - 1);
                items.add(new WizardPage.Item(lastItem.getDestination(), WizardPage.Action.CLOSE));
            }

            ModuleNavigator.showTutorialWizard(currentFragment, items, "tag_tutorial_wizard_dialog");
            // Marked shown right after presenting, so the wizard is not offered again however it
            // is left.
            appPrefs.markShown("tutorial_wizard_dialog");
        } else if (appPrefs.shouldShowSurvey(this.getApplicationContext())) { // check for survey
            // Survey resources are optional and looked up by name; when the URL string is missing
            // nothing is shown, yet this branch still blocks the later ones for this call.
            int surveyUrl = ResourceHelper.getIdentifier(this.getApplicationContext(), "survey__url", "string");
            int surveyHeader = ResourceHelper.getIdentifier(this.getApplicationContext(), "survey__header", "drawable");
            if (surveyUrl != 0 && (this.getString(surveyUrl) != null)) {
                Bundle bundle = new Bundle();
                bundle.putString("url", this.getString(surveyUrl));
                KnowledgePageSnippet.Builder builder = KnowledgePageSnippet.builder()
                        .title(this.getString(R.string.popup_survey_title))
                        .teaserTitle(this.getString(R.string.popup_survey_title))
                        .teaserText(this.getString(R.string.popup_survey_text));
                if (surveyHeader != 0) {
                    // The header drawable is passed as its resource URI, used as the id of an
                    // IdObject.
                    builder.teaserImage(IdObject.builder().id(ResourceHelper.getResourceUri(this.getApplicationContext(), surveyHeader)).build());
                }
                BaseModuleFragment fragment = this.getCurrentFragment();
                if (fragment != null)
                    ModuleNavigator.showPopup(fragment, new WizardPage.Item(ModuleNavigator.Destination.MANUAL, WizardPage.Action.OPEN_SURVEY, null, bundle, builder.build()));
            }
        } else if (OnboardingFragment.shouldShow(this.getApplicationContext())) {
            BaseFragment currentFragment = this.getCurrentFragment();
            if (currentFragment != null) {
                currentFragment.showDialogFragment(OnboardingFragment.newInstance(), OnboardingFragment.class.getName());
            }
        } else if (OnboardingChecker.shouldShowPartnerLink(getApplication())) {
            // A pending partner link is loaded and opened through openLinkedPage; without one, a
            // WebPageFragment with no URL argument is pushed instead.
            if (ExternalLinkHelper.hasPendingLink(this)) {
                ExternalLinkHelper.Companion.getInstance(this)
                        .loadLink(this::openLinkedPage);
            } else {
                openFragment(WebPageFragment.newInstance(), null);
            }
        } else {
            checkPurchases();
        }
    }

    public final void onPurchaseStateChanged(InAppPurchases.PurchaseState purchaseState) {

        boolean showProgressDialog;
        int messageId;

        if (purchaseState == InAppPurchases.PurchaseState.PREPARING_PURCHASE) {
            showProgressDialog = true;
            messageId = R.string.alert_purchase_prepare;
        } else if (purchaseState == InAppPurchases.PurchaseState.FINISHING_PURCHASE) {
            showProgressDialog = true;
            messageId = R.string.alert_purchase_complete;
        } else {
            showProgressDialog = false;
            messageId = com.zendelix.alpeadriatrail.R.string.pleaseWait;
        }

        showProgressDialog(showProgressDialog, messageId, TAG_IAP_PROGRESS_DIALOG);
    }

    public final void onPurchaseSuccess(PurchaseResult result) {
        // Only PRO and PRO_PLUS results show the success dialog; other results are ignored here.
        if (result == PurchaseResult.PRO || result == PurchaseResult.PRO_PLUS) {
            IapSuccessDialogFragment.newInstance().show(getSupportFragmentManager(), TAG_IAP_SUCCESS_DIALOG);
        }
    }

    public final void openFullTextSearch(MapBoxFragment.MapController mapController) {
        // Creates a list-only search fragment with an empty filter query and marks it as full-text
        // search through an argument, keeping any arguments the factory already set.
        MapSearchFragment mapSearchFragment = ModuleNavigator.createSearchFragment(mapController, FilterQueryX.builder().build(),
                new SearchViewMode.Mode[]{SearchViewMode.Mode.LIST});
        Bundle args = mapSearchFragment.getArguments() != null ? mapSearchFragment.getArguments() : new Bundle();
        args.putBoolean("full_text_search_mode", true);
        mapSearchFragment.setArguments(args);
        openFragment(mapSearchFragment, null);
    }

    public final void onStartSearchClick(View view) {
        drawerLayout.closeDrawer(GravityCompat.START, true);
        // withMapBox hands over the map controller that the search fragment is built from; the
        // search opens only once the controller is delivered.
        mapFragment.withMapBox(this::openFullTextSearch);
    }

    /**
     * Keyed by tag: showing while a dialog with that tag exists does nothing, hiding while none
     * exists does nothing, and a null flag counts as hide.
     */
    public final void showProgressDialog(Boolean show, int stringResId, String tag) {
        // The lookup is cast, so the tag must only ever be used for an AlertDialogFragment.
        AlertDialogFragment dialog = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (show != null && show) {
            if (dialog == null) {
                AlertDialogFragment.builder().progress(true)
                        .message(getResources().getString(stringResId))
                        .cancelable(false)
                        .cancelableOnTouchOutside(false)
                        .build().show(getSupportFragmentManager(), tag);
            }
        } else if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Classifies the launch as install, update or regular start from the version check, stores
     * that state in startupViewModel and reports the matching content-reach aspect. The analytics
     * event name encodes orientation and device class, for example app_open_portrait_phone.
     */
    public final void trackAppOpen() {
        RepositoryManager repositoryManager = RepositoryManager.instance(this);

        AppVersionChecker appVersionChecker = new AppVersionChecker(this);
        AppVersionState appVersionState = appVersionChecker.check();
        startupViewModel.setAppVersionState(appVersionState);

        if (appVersionState instanceof AppInstalledState) {
            repositoryManager.getContentReach().track(ContentReachReportQueue.InternalAspect.APP_INSTALLED);
        } else if (appVersionState instanceof AppUpdatedState) {
            repositoryManager.getContentReach().track(ContentReachReportQueue.InternalAspect.APP_UPDATED);
        } else {
            repositoryManager.getContentReach().track(ContentReachReportQueue.InternalAspect.APP_STARTED);
        }
        ToastHelper.onAppStart(this);

        Analytics.track("app_open_" + (ThemeUtils.isLandscape(getApplicationContext()) ?
                "landscape_" : "portrait_") +
                (ThemeUtils.isTablet(this) ? "tablet" : "phone"));

        new AppOpenTracker(this).track();
    }

    public final void checkPurchases() {
        // With no current fragment there is nothing to host a dialog, so the check is skipped.
        BaseModuleFragment currentFragment = getCurrentFragment();
        if (currentFragment == null)
            return;

        SyncStatus syncStatus = RepositoryManager.instance(getBaseContext()).getSyncManager().getSyncStatusLiveData().getValue();

        // While a sync is running, the check returns until the user profile repository is among
        // the finished ones; with no status, or no running sync, it proceeds.
        if (syncStatus != null && syncStatus.isRunning()) {
            Set<Repository.Type> repositories = syncStatus.getDoneRepositories();
            if (!repositories.contains(Repository.Type.USER_PROFILE)) {
                return;
            }
        }

        if (getResources().getBoolean(R.bool.in_app_purchases__enabled) && inAppPurchases != null)
            DialogUtils.withUser(currentFragment, this::checkProSubscription);
    }

    /**
     * Pro users: when SubscriptionChecker allows, entitlements are observed once and a matching
     * subscription web link, if found, is opened, after which the check is marked done. Non-pro or
     * signed-out users get the paywall dialog when PaywallChecker allows, and otherwise
     * proPaywallHelper.show(true) runs.
     */
    public final Unit checkProSubscription(final User user) {
        if (user != null && user.getMembership() != null && user.getMembership().isProUser()) {
            final SubscriptionChecker subscriptionChecker = new SubscriptionChecker(getApplicationContext());
            if (subscriptionChecker.shouldCheck(getApplication())) {
                final LiveData<List<InAppPurchases.Entitlement>> data = inAppPurchases.getEntitlements();
                data.observe(MainActivity.this, new Observer<List<InAppPurchases.Entitlement>>() {
                    @Override
                    public void onChanged(List<InAppPurchases.Entitlement> entitlements) {
                        // Removing itself first turns this into a one-shot observer, so later
                        // entitlement updates do not open the page again.
                        data.removeObserver(this);
                        String webLink = subscriptionChecker.findSubscriptionLink(entitlements, user.getMembership().getSubscriptions());
                        if (webLink != null)
                            openFragment(LinkedPageFragment.newInstance(webLink), null);

                        subscriptionChecker.markChecked();
                    }
                });
            }
        } else {
            PaywallChecker paywallChecker = new PaywallChecker(this);
            if (paywallChecker.shouldShowPaywall(user)) {
                // Marked shown before the dialog is requested, so PaywallChecker records the
                // showing even if the dialog is closed at once.
                paywallChecker.markShown();
                ModuleNavigator.showPaywallDialog(getCurrentFragment(), TAG_PRO_MEMBERSHIP_DIALOG, null, true);
            } else {
                proPaywallHelper.show(true);
            }
        }

        return null;
    }

    public final Unit openLinkedPage(String url) {
        // Callback for the partner link loader; it returns Unit.INSTANCE to satisfy the Kotlin
        // function type.
        openFragment(WebPageFragment.newInstance(url), null);
        return Unit.INSTANCE;
    }

    public final void setNavigationBarVisible(boolean visible) {
        // Hidden means translated off screen by the full size: a bottom bar 147 px high moves to
        // translationY 147, a rail moves left by its width. Hiding also locks the drawer closed,
        // and showing unlocks it.
        boolean isRail = bottomNavigation instanceof NavigationRailView;
        int navigationBarHeightOrWidth = isRail ?
                DisplayUtils.getNavigationRailWidth(this) : DisplayUtils.getBottomNavigationHeight(this);

        if (visible) {
            this.navigationBarTranslation = 0;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            this.navigationBarTranslation = navigationBarHeightOrWidth;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // A running animation is cancelled first, so quick hide and show calls do not leave the
        // bar at the target of an older animation.
        bottomNavigation.animate().cancel();
        if (isRail) {
          bottomNavigation.animate().translationX(-this.navigationBarTranslation).start();
        } else {
           bottomNavigation.animate().translationY(this.navigationBarTranslation).start();
        }
    }

    @Override
    public boolean canGoBack() {
        BaseFragment currentFragment = getCurrentFragment();

        // False when there is no current fragment; otherwise the fragment decides.
        return currentFragment != null && currentFragment.canNavigateBack();
    }

    @Override
    public UiState updateUi() {
        // Recomputes the screen chrome for the current fragment: navigation bar visibility, the
        // UiState handed to the fragment and the map, and the status bar colour and icon tone.
        BaseModuleFragment currentFragment = navigationManager.getCurrentFragment();

        // track the current screen
        Analytics.trackScreen(null, currentFragment);

        int navigationBarHeightOrWidth = bottomNavigation instanceof NavigationRailView ?
                DisplayUtils.getNavigationRailWidth(this) : DisplayUtils.getBottomNavigationHeight(this);
        // The bar shows only when the map is not fullscreen and a current fragment asks for it.
        boolean navigationBarVisible = !mapFragment.isFullscreen() &&
                currentFragment != null && currentFragment.showsNavigationBar();

        setNavigationBarVisible(navigationBarVisible);

        UiState uiState = UiState.builder()
            .navigationBarVisible(navigationBarVisible)
            .navigationBarSize(navigationBarHeightOrWidth)
            .build();


        UiEventResult uiEventResult = currentFragment != null ?
                currentFragment.applyUiState(uiState) : UiEventResult.createDefault(MainActivity.this);

        mapFragment.applyMapState(uiEventResult, uiState);

        Window window = getWindow();
        if (window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the system may draw a contrast scrim behind a transparent status
                // bar; turning that off keeps the chosen colour as set.
                window.setStatusBarContrastEnforced(false);
            }

            // make status bar transparent
            boolean transparentStatusBar = (mapFragment.isFullscreen() && !canGoBack())
                    || (currentFragment != null && !currentFragment.showsStatusBarBackground());

            int appBarBackgroundColor = ContextCompat.getColor(this, R.color.customer_colors__app_bar);
            View decorView = window.getDecorView();

            // Dark icons start out chosen when the app bar text colour contrasts with white by
            // more than 4.5; dark mode combined with custom colours then forces light icons.
            boolean showDarkIcons = ColorUtils.contrastRatio(
                    ContextCompat.getColor(this, R.color.customer_colors__app_bar_text),
                    Color.WHITE
            ) > 4.5;

            if (ThemeUtils.isDarkMode(this) && ThemeUtils.hasCustomColors(this)) {
                showDarkIcons = false;
            }

            // lightAppBar is true when the app bar background contrasts with white below 4.5;
            // outside dark mode, dark icons on such a bar are switched to light ones.
            boolean lightAppBar = ColorUtils.contrastRatio(
                    appBarBackgroundColor,
                    Color.WHITE
            ) < 4.5;

            if (showDarkIcons && lightAppBar && !ThemeUtils.isDarkMode(this)) {
                showDarkIcons = false;
            }

            // A transparent status bar shows the map behind it, so icon darkness follows the map
            // style rather than the app bar colours. mapIsDark starts false, which means
            // dark icons, and is flipped only by resolveStatusBarContrast.
            if (transparentStatusBar) {
                AtomicBoolean mapIsDark = new AtomicBoolean(false);
                mapFragment.withMapBox((MapBoxFragment.MapController mapController) ->
                    resolveStatusBarContrast(mapIsDark, mapController));

                appBarBackgroundColor = ContextCompat.getColor(this,
                        com.zendelix.skyline.R.color.transparent);
                showDarkIcons = !mapIsDark.get();
            }

            // Passing true asks for dark status bar icons, drawn for a light background.
            new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(showDarkIcons);
            window.setStatusBarColor(appBarBackgroundColor);
        }

        return uiState;
    }

    /**
     * Sets mapIsDark when the map has no settings yet or its style is dark. Either case makes
     * updateUi choose light status bar icons.
     */
    public final void resolveStatusBarContrast(AtomicBoolean mapIsDark, MapBoxFragment.MapController mapController) {
        MapSettings mapSettings = mapController.getMapSettings();
        mapIsDark.set(
                (mapSettings == null
                        || mapSettings.isDark(this))
        );
    }

    @Override
    public boolean onSnippetLongClick(MapFragment fragment, OoiSnippet snippet, LatLng position) {
        // Stops at the first listener that returns false and returns false without asking later
        // ones; returns true only when all return true, including when none is registered.
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            if (!mapListener.onSnippetLongClick(fragment, snippet, position)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onMapEvent(MapFragment fragment, MapFragment.MapEvent event) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            // All listeners see the event first; fullscreen changes then run updateUi to move the
            // navigation bar and restyle the status bar.
            mapListener.onMapEvent(fragment, event);
        }

        switch (event) {
            case FULLSCREEN_ENABLED:
            case FULLSCREEN_DISABLED:
                updateUi();
            default: // Ignore
        }
    }

    @Override
    public void onMapLayerChanged(MapFragment fragment, MapStyleOption newMapStyle) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onMapLayerChanged(fragment, newMapStyle);
        }
    }

    @Override
    public void onSegmentClick(MapFragment fragment, Segment segment, LatLng position) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onSegmentClick(fragment, segment, position);
        }
    }

    @Override
    public void onSegmentLongClick(MapFragment fragment, Segment segment, LatLng rawPosition) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onSegmentLongClick(fragment, segment, rawPosition);
        }
    }

    @Override
    public boolean onMapLongClick(MapFragment mapFragment, LatLng rawPosition) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            if (mapListener.onMapLongClick(mapFragment, rawPosition)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onSnippetInfoClicked(MapFragment fragment, OoiSnippet snippet) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onSnippetInfoClicked(fragment, snippet);
        }
    }

    @Override
    public View getSnippetInfoView(MapFragment fragment, OoiSnippet snippet) {
        View view = null;

        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            view = mapListener.getSnippetInfoView(fragment, snippet);

            if (view != null) {
                return view;
            }
        }

        return view;
    }

    @Override
    public void onSnippetSelected(MapFragment fragment, OoiSnippet snippet) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onSnippetSelected(fragment, snippet);
        }
    }

    @Override
    public void onSnippetSecondaryTap(MapFragment fragment, OoiSnippet snippet) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onSnippetSecondaryTap(fragment, snippet);
        }
    }

    @Override
    public void onSnippetsClicked(MapFragment mapFragment, LatLng tapLocation, List<OoiSnippet> snippets) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onSnippetsClicked(mapFragment, tapLocation, snippets);
        }
    }

    @Override
    public void onSnippetMarkerClicked(MapFragment fragment, OoiSnippet snippet) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onSnippetMarkerClicked(fragment, snippet);
        }
    }

    @Override
    public void onMapTapped(MapFragment fragment, LatLng tapLocation, List<OoiSnippet> snippets) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onMapTapped(fragment, tapLocation, snippets);
        }
    }

    @Override
    public void onSnippetDragStart(MapFragment fragment, OoiSnippet snippet, LatLng fromPosition, LatLng location) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onSnippetDragStart(fragment, snippet, fromPosition, location);
        }
    }

    @Override
    public void onSnippetDragEnd(MapFragment fragment, OoiSnippet snippet, LatLng toPosition, LatLng location) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onSnippetDragEnd(fragment, snippet, toPosition, location);
        }
    }

    @Override
    public void onMarkerClicked(MapFragment fragment, String id, Marker marker) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onMarkerClicked(fragment, id, marker);
        }
    }

    @Override
    public void onMarkerInfoWindowClicked(MapFragment fragment, String id, Marker marker) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onMarkerInfoWindowClicked(fragment, id, marker);
        }
    }

    @Override
    public View getMarkerInfoView(MapFragment fragment, String id, Marker marker) {
        View view = null;

        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            view = mapListener.getMarkerInfoView(fragment, id, marker);

            if (view != null) {
                return view;
            }
        }

        return view;
    }

    @Override
    public void onMarkerLongClick(MapFragment fragment, String id, Marker marker) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onMarkerLongClick(fragment, id, marker);
        }
    }

    @Override
    public void onLocationUpdate(MapFragment fragment, Location location) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onLocationUpdate(fragment, location);
        }
    }

    @Override
    public void onMapLegendLoaded(MapFragment fragment, MapSettings mapSettings) {
        for (MapFragment.MapFragmentListener mapListener : mapListeners) {
            mapListener.onMapLegendLoaded(fragment, mapSettings);
        }
    }

    @Override
    public void withMapBox(ResultListener<MapBoxFragment.MapController> callback) {
        mapFragment.withMapBox(callback);
    }

    @Override
    public void registerMapListener(MapFragment.MapFragmentListener mapListener) {
        // Duplicates are rejected by equals, so a listener registered twice still receives each
        // event once.
        if (!mapListeners.contains(mapListener)) {
            mapListeners.add(mapListener);
        }
    }

    @Override
    public void removeMapListener(MapFragment.MapFragmentListener mapListener) {
        // Removing a listener that was never registered has no effect.
        mapListeners.remove(mapListener);
    }

    @Override
    public void onRefresh() {
        mapFragment.refreshMap();
    }

    @Override
    public void onStartup() {
        showStartupDialogs();
    }

    @Override
    public void onBackPressed() {
        // Close drawer layout
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START, true);
        } else {
            BaseFragment currentFragment = navigationManager.getCurrentFragment();
            // Handle fragment back first, then activity back
            if (currentFragment == null) {
                super.onBackPressed();
            } else if (!currentFragment.handleBackPressed()) {
                MenuItem homeItem = bottomNavigation.getMenu().getItem(0);
                if (navigationManager.getBackStackEntryCount() == 0 && homeItem != null && bottomNavigation.getSelectedItemId() != homeItem.getItemId()) {
                    // setSelectedItemId runs through the attached listener, so this switches
                    // sections just like a tap on the first item.
                    bottomNavigation.setSelectedItemId(homeItem.getItemId());
                } else if (navigationManager.getBackStackEntryCount() == 0 && (homeItem != null) && (bottomNavigation.getSelectedItemId() == homeItem.getItemId())) {
                    MenuItem routePlannerMenuItem = navigationManager.findMenuItem(NavSection.ROUTE_PLANNER);
                    if (((routePlannerMenuItem != null) && bottomNavigation.getSelectedItemId() == routePlannerMenuItem.getItemId())
                            || !(new ViewModelProvider(this).get(TravelViewModel.class)).hasRoute()
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    ) {
                        super.onBackPressed();
                    } else {
                        // The route planner receives the show_exit_dialog extra instead of the
                        // activity being closed.
                        Intent intent = new Intent();
                        intent.putExtra("show_exit_dialog", true);
                        navigateToSection(NavSection.ROUTE_PLANNER, intent);
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Purchases are refreshed on every resume, but only when in-app purchases were set up in
        // onCreate.
        if (inAppPurchases != null)
            inAppPurchases.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Content reach reports are synced when the activity really pauses, not during a
        // configuration change such as rotation.
        if (!isChangingConfigurations()) {
            QueueManager.Companion.getInstance(this).sync(Queue.Type.CONTENT_REACH_REPORT);
        }
    }

    @Override
    public boolean startExternal(@NonNull Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!deepLinkHandler.handleDeepLink(this, intent, mapFragment)
                && !deepLinkHandler.handleSharedIntent(this, intent, mapFragment)) {
            LaunchHelper.onRegularStart(this);
        } else {
            LaunchHelper.onDeepLinkStart(this);
        }
    }
}
