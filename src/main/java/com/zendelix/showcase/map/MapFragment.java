/*
 * Hosts a child map fragment and layers on-screen controls over it: a compass, locate-me, layer
 * selection, a layer-filter speed dial, an overflow speed dial, a map lock button, a facility
 * button and a legend. Callbacks from the child map are mostly forwarded to a MapFragmentListener,
 * many of them turned into MapEvent values. Fullscreen mode, button visibility, lock and padding
 * state live in fields that are restored in onCreate and written back in onSaveInstanceState.
 * onCreate must run before onCreateView and onActivityCreated, because it creates the helper
 * objects and the layer selector that the view setup and the observers use. Broadcast receivers
 * and manager registrations are made in onStart and removed in onStop. Clients change the layout
 * through applyMapState, which routes padding through updatePadding and applyPadding to both the
 * button layout and the map.
 */
package com.zendelix.showcase.map;

import ah.LocationPermissionFragment;
import app.map.MapStyleOption;
import ah.MyMapFragment;
import app.events.UiEventResult;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.utils.ConnectivityHelper;
import com.zendelix.showcase.Analytics;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager;
import com.zendelix.showcase.buddybeacon.BuddyBeaconNavigation;
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings;
import com.zendelix.showcase.content.audioguide.player.AudioguideStore;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ThemeUtils;
import com.zendelix.showcase.framework.views.SpeedDialFabButton;
import com.zendelix.showcase.map.legend.LegendBottomSheet;
import com.zendelix.showcase.map.legend.MapLegendView;
import com.zendelix.showcase.offline.OfflineDownloadFragment;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.skyline.VECompatibilityCheck;

import app.binding.ViewBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dh.LayerSelectionFragment;

import gd.LocationProvider;

import app.map.MapSettings;

import app.ui.AddFacilityFragment;
import app.ui.AudioGuideFragment;
import app.ui.OfflineModeFragment;
import app.ui.ReachabilityFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.offline.OfflineModeManager;

import kotlin.Unit;

import mf.AudioguidePlayer;

import app.detail.DetailPanel;
import app.detail.DetailPanelBinder;
import app.detail.OnboardingItem;

import settings.HintSettings;
import settings.OnboardingState;

import pe.ReachabilityState;

import app.dialog.DialogUtils;
import qe.ModuleHost;

import re.CameraBearing;
import re.LayerFilter;
import re.OfflineMapsState;

import rg.LocationButton;
import rg.OverflowMenuFragment;
import rg.SkylineSupport;

import se.DeviceSettings;
import se.OfflineMapStore;
import se.OfflineMapsLiveData;

import tg.PaddingHelper;

import app.viewmodel.CurrentUserStore;

import ug.ActionStateListener;
import alert.AlertDialogFragment;

import app.feature.FeatureChecker;

import vg.FragmentHelper;
import location.LocationUtils;

import app.navigation.FragmentUtils;
import appnavigation.MenuBuilder;
import app.state.UiState;

import app.permission.PermissionHelper;

import yg.ProjectRegions;

import app.display.DisplayUtils;

/**
 * A fragment that shows a map
 */
public class MapFragment extends ModuleHost implements MapBoxFragment.MapBoxListener, MapBoxFragment.MapBoxOverlayListener, FragmentManager.OnBackStackChangedListener, AlertDialogFragment.ConfirmDialogListener, SharedPreferences.OnSharedPreferenceChangeListener, DetailPanel.Listener, MapLegendView.LegendListener {

    /**
     * Values passed to MapFragmentListener.onMapEvent: DOWNLOAD_SHOW/HIDE come from the child back
     * stack count, FULLSCREEN_* from toggleFullscreen, MAP_3D_BUTTON_CLICKED from the overflow
     * menu, LOCATE_ME_BUTTON_CLICKED from both locate-me paths, and the camera, scroll, scale,
     * scale-view and offline-saving values from the child map callbacks.
     */
    public enum MapEvent {
        DOWNLOAD_SHOW, DOWNLOAD_HIDE, FULLSCREEN_ENABLED, FULLSCREEN_DISABLED, CAMERA_IDLE, CAMERA_CHANGED, MAP_SCROLL_BEGIN, MAP_SCROLL, MAP_SCROLL_END, MAP_SCALE_BEGIN, MAP_SCALE, MAP_SCALE_END, MAP_SCALE_VIEW_VISIBLE, MAP_SCALE_VIEW_INVISIBLE, OFFLINE_SAVING_AVAILABLE, OFFLINE_SAVING_UNAVAILABLE, MAP_3D_BUTTON_CLICKED, LOCATE_ME_BUTTON_CLICKED
    }

    /**
     * Client callbacks; each method gets this fragment as its first argument. The forwarding
     * methods of this class check the listener field for null before calling, so a host may leave
     * it unset.
     */
    public interface MapFragmentListener {

        /**
         * The returned boolean is handed back to the child map as the long-click result; without a
         * listener onMapLongClick reports false.
         */
        boolean onMapLongClick(MapFragment mapFragment, LatLng location);

        /**
         * Gets called for every {@link MapEvent} of the map.
         *
         * @param mapFragment the {@link MapFragment} instance.
         * @param event       one of the {@link MapFragment.MapEvent} values
         */
        void onMapEvent(MapFragment mapFragment, MapEvent event);

        /**
         * Reached from the child map's segment long click with the same segment and position.
         */
        void onSegmentLongClick(MapFragment mapFragment, Segment segment, LatLng location);

        /**
         * Returning true consumes the long click; when no listener is set, onSnippetLongClick
         * reports true on its own.
         */
        boolean onSnippetLongClick(MapFragment mapFragment, OoiSnippet snippet, LatLng location);

        void onMapLayerChanged(MapFragment mapFragment, MapStyleOption option);

        /**
         * Fed by onMapRegionSelected, not by a tap; plain taps arrive through onMapTapped instead.
         */
        void onSnippetsClicked(MapFragment mapFragment, LatLng location, List<OoiSnippet> snippets);

        void onSnippetMarkerClicked(MapFragment mapFragment, OoiSnippet snippet);

        /**
         * The returned view is passed on as the snippet's info view; with no listener the child
         * receives null.
         */
        View getSnippetInfoView(MapFragment mapFragment, OoiSnippet snippet);

        void onMarkerClicked(MapFragment mapFragment, String id, Marker marker);

        void onSnippetInfoClicked(MapFragment mapFragment, OoiSnippet snippet);

        void onMapLegendLoaded(MapFragment mapFragment, MapSettings mapSettings);

        /**
         * The returned view is used by onMarkerInfoWindow; with no listener the child receives
         * null.
         */
        View getMarkerInfoView(MapFragment mapFragment, String id, Marker marker);

        /**
         * Both positions are forwarded in the order the child map supplies them (position,
         * originPosition).
         */
        void onSnippetDragEnd(MapFragment mapFragment, OoiSnippet snippet, LatLng startPosition, LatLng endPosition);

        void onMarkerInfoWindowClicked(MapFragment mapFragment, String id, Marker marker);

        void onSnippetSecondaryTap(MapFragment mapFragment, OoiSnippet snippet);

        /**
         * Receives the same argument order as onSnippetDragEnd.
         */
        void onSnippetDragStart(MapFragment mapFragment, OoiSnippet snippet, LatLng startPosition, LatLng endPosition);

        void onMarkerLongClick(MapFragment mapFragment, String id, Marker marker);

        void onSegmentClick(MapFragment mapFragment, Segment segment, LatLng location);

        void onSnippetSelected(MapFragment mapFragment, OoiSnippet snippet);

        /**
         * Gets the tapped position and the snippets reported at it; onMapClick is handled inside
         * this fragment and is not forwarded here.
         */
        void onMapTapped(MapFragment mapFragment, LatLng location, List<OoiSnippet> snippets);

        void onLocationUpdate(MapFragment mapFragment, Location location);
    }

    // keys for state persistance
    private static final String STATE_FULLSCREEN = "state_fullscreen";
    /**
     * Each STATE_* key is written in onSaveInstanceState and read back in onCreate; a key that
     * differs between the two loses that value on restore.
     */
    private static final String STATE_BUTTONS_VISIBLE = "state_buttons_visible";
    private static final String STATE_BOTTOM_BUTTONS_VISIBLE = "state_bottom_buttons_visible";

    private static final String STATE_MAP_LOCKED = "state_map_locked";
    private static final String STATE_MAP_LOCK_BUTTON_ENABLED = "state_map_lock_button_enabled";
    private static final String STATE_MAP_SCALE_VIEW_ENABLED = "state_map_scale_view_enabled";
    private static final String STATE_MAP_LEGEND_ENABLED = "state_map_legend_if_available_enabled";
    private static final String STATE_PADDING_START = "state_padding_start";
    private static final String STATE_PADDING_TOP = "state_padding_top";
    private static final String STATE_PADDING_END = "state_padding_end";
    private static final String STATE_PADDING_BOTTOM = "state_padding_bottom";
    private static final String STATE_ADDITIONAL_MAP_SCALE_PADDING = "state_additional_map_scale_padding";
    /**
     * Only stored when fullscreenPadding is non-null, so on restore getIntArray finds no key and
     * returns null, matching the default.
     */
    private static final String STATE_FULLSCREEN_PADDING = "state_fullscreen_padding";

    /**
     * The public view references stay null until onCreateView has run; methods that can run
     * earlier or after view destruction check them for null.
     */
    public ImageButton facilityButton;
    public ImageButton layerSelectionButton;
    public SpeedDialFabButton additionalOptionsFab;
    public SpeedDialFabButton layerFilterFab;
    public ImageButton locateMeButton;
    /**
     * Flipped only by toggleFullscreen; it selects fullscreen padding, dims the bottom controls
     * and makes setBottomButtonsVisible ignore calls.
     */
    public boolean fullscreen;
    /**
     * Partial-screen padding for the button layout and the map; applyPadding with store=true and
     * updatePadding keep the old value wherever a -1 is passed.
     */
    public int paddingStart;
    public int paddingTop;
    public int paddingEnd;
    public int paddingBottom;
    /**
     * Added to the top padding handed to the map only; the button layout never receives it.
     */
    public int additionalScalePadding;
    /**
     * Four entries in the order left, top, right, bottom that override the map padding while
     * fullscreen; an entry of -1 falls back to the partial value passed in, and null disables the
     * override.
     */
    public int[] fullscreenPadding;
    /**
     * Whether the main button layout is shown; setButtonsVisible writes it and it is persisted
     * across recreation.
     */
    public boolean buttonsVisible;
    /**
     * Whether the locate-me, layer selection and both speed dial buttons are shown;
     * setButtonsVisible combines it with buttonsVisible for clickability.
     */
    public boolean bottomButtonsVisible;
    /**
     * Sent to the map controller by applyMapState and again each time fullscreen is entered.
     */
    public boolean scaleViewEnabled;
    /**
     * Drives the legend fade in applyMapState; persisted but not read back into the view in
     * onCreateView.
     */
    public boolean legendEnabled;
    /**
     * Set by clients through applyMapState; the lock button is only visible when this and the
     * global map-lock preference are both true.
     */
    public boolean mapLockButtonEnabled;
    /**
     * Set only through applyMapState and not persisted, so after recreation it starts false and
     * the facility button is gone.
     */
    public boolean facilityButtonEnabled;
    /**
     * onMapTouchLocked returns this value, so while true the button layout consumes touches;
     * toggleFullscreen clears it when fullscreen ends.
     */
    public boolean mapLocked;
    /**
     * Menu resource for the overflow speed dial; null means no menu and a hidden button, and
     * changing it through applyMapState rebuilds the menu.
     */
    public Integer mapMenuResId;
    /**
     * Current user delivered by CurrentUserStore; its access rights decide which overflow items
     * are visible.
     */
    public User user;
    /**
     * Shared layer-filter selection; assigned at the end of onCreate and observed from
     * onActivityCreated.
     */
    public DeviceSettings.LayerSelector layerSelector;

    @BaseFragment.Listener
    public MapFragmentListener listener;

    /**
     * Asked to expand or collapse the panel beside the map; onMapClick only uses it when the
     * navigator is not in dual-pane mode.
     */
    @BaseFragment.Listener
    public PanelListener panelListener;
    /**
     * The child map fragment under the tag "map_box_fragment", found or created in onCreateView;
     * it stays null when it could not be added.
     */
    public MapBoxFragment mapBoxFragment;

    /**
     * Helpers built in onCreate; filterVisibleMenuItems relies on offlineModeManager and
     * reachabilityState, so they must exist before the overflow menu is built.
     */
    public OfflineModeManager offlineModeManager;
    public OnboardingState onboardingState;
    public AudioguidePlayer audioguidePlayer;
    public ReachabilityState reachabilityState;

    /**
     * Broadcast receiver for overflow menu clicks, registered in onStart; the speed dial handlers
     * also call it directly, so both paths run the same dispatch.
     */
    public OverflowMenuFragment.MenuItemListener menuItemListener;
    /**
     * Reacts to the location permission fragment appearing or disappearing by entering or leaving
     * fullscreen.
     */
    public ActionStateListener dialogListener;
    /**
     * Reacts to the offline download fragment appearing or disappearing by locking the map and
     * entering fullscreen, and reverses both on hide.
     */
    public ActionStateListener offlineListener;

    public ViewGroup buttonLayout;
    public FabCompass compass;
    public MapLegendView legendView;
    /**
     * Kept as one field so onLegendLoaded can remove the exact instance it added on an earlier
     * load before adding it again.
     */
    private final View.OnLayoutChangeListener legendLayoutListener = this::onLegendLayoutChanged;
    public LinearLayout bottomButtonLayout;
    public ImageButton mapLockButton;

    /**
     * Attaches observers after onCreate has set layerSelector; all three are bound to
     * getLifecycleOwner so they stop with that owner.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every user change goes through setUser, which rebuilds the overflow menu with the new
        // access rights.
        CurrentUserStore.liveUser(this).observe(this.getLifecycleOwner(), this::setUser);

        OfflineMapsLiveData liveMaps = OfflineMapStore.getLiveMaps(requireContext());
        // When no live offline-map data is available, offline map changes do not refresh the
        // overflow menu.
        if (liveMaps != null) {
            liveMaps.observe(getLifecycleOwner(), (Observer<OfflineMapsState>) this::onDataChanged);
        }

        // A changed layer filter reconfigures the layer-filter speed dial through
        // updateLayerFilter.
        layerSelector.observe(getLifecycleOwner(), this::updateLayerFilter);
    }

    /**
     * Restores or initialises state, creates helpers and the broadcast listeners, and fetches the
     * layer selector; onCreateView and onActivityCreated depend on all of these.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With saved state every persisted field comes from the Bundle; otherwise the defaults are
        // partial screen, all buttons visible, unlocked, scale view and legend enabled, zero
        // padding and no fullscreen override.
        if (savedInstanceState != null) {
            fullscreen = savedInstanceState.getBoolean(STATE_FULLSCREEN);
            buttonsVisible = savedInstanceState.getBoolean(STATE_BUTTONS_VISIBLE);
            bottomButtonsVisible = savedInstanceState.getBoolean(STATE_BOTTOM_BUTTONS_VISIBLE);
            mapLocked = savedInstanceState.getBoolean(STATE_MAP_LOCKED);
            mapLockButtonEnabled = savedInstanceState.getBoolean(STATE_MAP_LOCK_BUTTON_ENABLED);
            scaleViewEnabled = savedInstanceState.getBoolean(STATE_MAP_SCALE_VIEW_ENABLED);
            legendEnabled = savedInstanceState.getBoolean(STATE_MAP_LEGEND_ENABLED);
            paddingStart = savedInstanceState.getInt(STATE_PADDING_START);
            paddingTop = savedInstanceState.getInt(STATE_PADDING_TOP);
            paddingEnd = savedInstanceState.getInt(STATE_PADDING_END);
            paddingBottom = savedInstanceState.getInt(STATE_PADDING_BOTTOM);
            additionalScalePadding = savedInstanceState.getInt(STATE_ADDITIONAL_MAP_SCALE_PADDING);
            // Null when the array was not stored, which happens whenever fullscreenPadding was
            // null at save time.
            fullscreenPadding = savedInstanceState.getIntArray(STATE_FULLSCREEN_PADDING);
        } else {
            fullscreen = false;
            buttonsVisible = true;
            bottomButtonsVisible = true;
            mapLocked = false;
            mapLockButtonEnabled = false;
            scaleViewEnabled = true;
            legendEnabled = true;
            paddingStart = 0;
            paddingTop = 0;
            paddingEnd = 0;
            paddingBottom = 0;
            additionalScalePadding = 0;
            fullscreenPadding = null;
        }

        // New instances per fragment creation; onDialogButtonClicked and onOfflineStateChanged
        // build their own OfflineModeManager rather than using this field.
        offlineModeManager = new OfflineModeManager(requireContext());
        onboardingState = new OnboardingState(requireContext());
        audioguidePlayer = new AudioguidePlayer(requireContext());
        reachabilityState = new ReachabilityState(requireContext());

        // Dispatches an overflow or speed dial item by its id; several items first run an
        // asynchronous access check whose result methods return Unit and always null to satisfy a
        // Kotlin callback type.
        menuItemListener = new OverflowMenuFragment.MenuItemListener() {

            @Override
            public void onMenuItemClicked(int menuItemId) {
                if (menuItemId == com.zendelix.alpeadriatrail.R.id.map_offline_mode) {
                    // Offline access needs the map controller, so the check only starts once
                    // withMapBox delivers it; without a child map nothing happens.
                    withMapBox(this::requestOfflineAccess);
                } else if (menuItemId == com.zendelix.alpeadriatrail.R.id.map_3d_mode) {
                    // notify client
                    if (MapFragment.this.listener != null) {
                        MapFragment.this.listener.onMapEvent(MapFragment.this, MapEvent.MAP_3D_BUTTON_CLICKED);
                    }
                } else if (menuItemId == com.zendelix.alpeadriatrail.R.id.map_my_map) {
                    // The access answer arrives in onMyMapAccessResult below.
                    DialogUtils.checkMyMapAccess(MapFragment.this, this::onMyMapAccessResult);
                } else if (menuItemId == com.zendelix.alpeadriatrail.R.id.map_skyline) {
                    checkSkylineSupport();
                } else if (menuItemId == com.zendelix.alpeadriatrail.R.id.map_buddybeacon) {
                    // Opened on top of whatever fragment the navigator currently shows.
                    BuddyBeaconNavigation.openBuddyBeacon(getNavigator().currentFragment(), null);
                } else if (menuItemId == com.zendelix.alpeadriatrail.R.id.map_audioguide) {
                    // When the audio guide is off, onboarding is shown with the OPEN_FEATURE
                    // action; its result is handled by the fragment result listener registered
                    // further down in onCreate.
                    if (audioguidePlayer.isEnabled()) {
                        getNavigator().push(AudioGuideFragment.create(), null);
                    } else {
                        FragmentUtils.showOnboardingItemWithTag(MapFragment.this, new OnboardingItem.Entry(FragmentUtils.OnboardingFeature.AUDIOGUIDE, OnboardingItem.Action.OPEN_FEATURE), "dialog_audioguide_onboarding");
                    }
                } else if (menuItemId == com.zendelix.alpeadriatrail.R.id.map_reachability) {
                    DialogUtils.checkReachabilityAccess(MapFragment.this, this::onReachabilityAccessResult);
                }
            }

            // Shows the save-offline onboarding only when all three hold: no access, the
            // controller reports offline unavailable, and the app is not both a destination app
            // with offline enabled. Example: no access, offline unavailable, destination_app true
            // but offline false gives onboarding; anything else pushes OfflineModeFragment.
            public final Unit onOfflineAccessResult(MapBoxFragment.MapController controller, Boolean hasAccess) {
                if (!hasAccess && !controller.isOfflineAvailable() && (!getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled) || !getResources().getBoolean(com.zendelix.navigation.R.bool.offline__enabled))) {
                    FragmentUtils.showOnboardingItem(getNavigator().currentFragment(), new OnboardingItem.Entry(FragmentUtils.OnboardingFeature.SAVE_OFFLINE));
                } else {
                    getNavigator().push(OfflineModeFragment.create(), null);
                }
                return null;
            }

            // The controller is captured in the lambda so onOfflineAccessResult can still ask it
            // about offline availability when the answer comes back.
            public final void requestOfflineAccess(MapBoxFragment.MapController controller) {
                DialogUtils.checkOfflineAccess(MapFragment.this, hasAccess -> onOfflineAccessResult(controller, hasAccess));
            }

            // With access the My Map screen is pushed, otherwise the My Map onboarding is shown on
            // the navigator's current fragment.
            public final Unit onMyMapAccessResult(Boolean hasAccess) {
                if (hasAccess) {
                    getNavigator().push(MyMapFragment.newInstance(requireContext()), null);
                } else {
                    FragmentUtils.showOnboardingItem(getNavigator().currentFragment(), new OnboardingItem.Entry(FragmentUtils.OnboardingFeature.MY_MAP));
                }
                return null;
            }

            // Same pattern as onMyMapAccessResult, for the reachability screen and its onboarding.
            public final Unit onReachabilityAccessResult(Boolean hasAccess) {
                if (hasAccess) {
                    getNavigator().push(ReachabilityFragment.create(), null);
                } else {
                    FragmentUtils.showOnboardingItem(getNavigator().currentFragment(), new OnboardingItem.Entry(FragmentUtils.OnboardingFeature.REACHABILITY));
                }
                return null;
            }
        };

        // OK on the audio guide's onboarding switches the audio guide on and opens it.
        getChildFragmentManager().setFragmentResultListener(OnboardingItem.RESULT_OPEN_FEATURE, this, (key, result) -> {
            // Results for any other feature name are ignored here.
            if (FragmentUtils.OnboardingFeature.AUDIOGUIDE.name().equals(result.getString(OnboardingItem.ARG_FEATURES))) {
                audioguidePlayer.setEnabled(true);
                getNavigator().push(AudioGuideFragment.create(), null);
            }
        });

        // Enters fullscreen while the location permission fragment is shown and leaves it on hide;
        // the isFullscreen checks stop a repeated notification from toggling back.
        dialogListener = new ActionStateListener() {

            @Override
            public void onShown() {
                if (!isFullscreen()) {
                    toggleFullscreen();
                }
            }

            @Override
            public void onHidden() {
                if (isFullscreen()) {
                    toggleFullscreen();
                }
            }
        };

        // Map lock is applied through the controller only and does not touch the mapLocked field,
        // so the lock button icon is unaffected.
        offlineListener = new ActionStateListener() {

            @Override
            public void onShown() {
                applyMapLock(true);
                if (!isFullscreen()) {
                    toggleFullscreen();
                }
            }

            @Override
            public void onHidden() {
                applyMapLock(false);
                if (isFullscreen()) {
                    toggleFullscreen();
                }
            }
        };

        // Fetched from the application-wide settings store; it must be set before
        // onActivityCreated observes it and before showLayerFilterOptions reads it.
        layerSelector = DeviceSettings.AppSettingsStore.getInstance(requireActivity().getApplication()).getLayerSelector();
    }

    /**
     * Inflates the layout, binds every control to its handler, adds the child map if needed and
     * reapplies the restored padding and visibility; the order matters because the visibility
     * setters touch all of these views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewBinder viewBinder = ViewBinder.inflate(com.zendelix.alpeadriatrail.R.layout.fragment_map, inflater, container);

        // Used below as a negative vertical padding when the view is rebuilt in fullscreen.
        int toolbarHeight = DisplayUtils.toPixels(requireContext(), 56.0F);
        buttonLayout = viewBinder.findViewById(com.zendelix.navigation.R.id.button_layout);
        legendView = viewBinder.findViewById(com.zendelix.alpeadriatrail.R.id.legend_view);
        bottomButtonLayout = viewBinder.findViewById(com.zendelix.alpeadriatrail.R.id.button_layout_bottom);
        // Legend taps arrive in onLegendRequested.
        legendView.setListener(this);

        compass = viewBinder.findViewById(com.zendelix.alpeadriatrail.R.id.button_compass);
        compass.setOnClickListener(this::onCompassClicked);

        // A mini compass gets half its top margin, rounded; e.g. 16 becomes 8 and 15 becomes
        // Math.round(7.5) = 8.
        if (compass.getFabSize() == FloatingActionButton.SIZE_MINI) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) compass.getLayoutParams();
            params.topMargin = Math.round(params.topMargin / 2f);
            compass.setLayoutParams(params);
        }

        // Returns mapLocked, so touches reaching the button layout are consumed while the lock is
        // on.
        buttonLayout.setOnTouchListener(this::onMapTouchLocked);

        mapLockButton = viewBinder.findViewById(com.zendelix.alpeadriatrail.R.id.button_map_lock);
        // Initial state without animation, before the click handler is attached.
        updateMapLockButton(false);
        mapLockButton.setOnClickListener(this::onMapLockClicked);

        facilityButton = viewBinder.findViewById(com.zendelix.alpeadriatrail.R.id.button_add_facility_locations);
        // updateFacilityButton on the following lines sets visibility again from
        // facilityButtonEnabled, so that field decides the final state.
        facilityButton.setVisibility(getResources().getBoolean(com.zendelix.navigation.R.bool.dms__enabled) ? View.VISIBLE : View.GONE);
        facilityButton.setOnClickListener(this::onAddFacilityClicked);
        updateFacilityButton(false);

        additionalOptionsFab = viewBinder.findViewById(com.zendelix.alpeadriatrail.R.id.button_additional_map_options);
        additionalOptionsFab.setFabBackgroundColorRes(com.zendelix.navigation.R.color.customer_colors__group_a);
        additionalOptionsFab.setFabImageResource(com.zendelix.alpeadriatrail.R.drawable.ic_overflow_group_a_24dp);
        // Stays hidden until updateOverflowMenu finds at least one visible item.
        additionalOptionsFab.setVisibility(View.GONE);

        layerFilterFab = viewBinder.findViewById(com.zendelix.alpeadriatrail.R.id.button_map_layer_filter_options);
        layerFilterFab.setFabBackgroundColorRes(com.zendelix.navigation.R.color.oa_white);
        layerFilterFab.setFabImageResource(com.zendelix.alpeadriatrail.R.drawable.ic_snowflake);
        layerFilterFab.setFabForceDarkAllowed(true);
        layerFilterFab.initialize();
        layerFilterFab.setOnClickListener(this::onLayerFilterButtonClicked);

        layerSelectionButton = viewBinder.findViewById(com.zendelix.alpeadriatrail.R.id.button_map_layer_selection);
        layerSelectionButton.setOnClickListener(this::onLayerSelectionClicked);

        locateMeButton = viewBinder.findViewById(com.zendelix.alpeadriatrail.R.id.button_location);
        // Results of the location button flow arrive in onLocateMeResult.
        LocationButton.bind(locateMeButton, this::onLocateMeResult);
        // Returning true from setPointerIconOnHover shows a hand pointer while hovering.
        locateMeButton.setOnHoverListener(MapFragment::setPointerIconOnHover);

        // Check if fragment already exists
        mapBoxFragment = (MapBoxFragment) getChildFragmentManager().findFragmentByTag("map_box_fragment");
        // The tag lookup reuses a child restored by the fragment manager instead of adding a
        // second one; if it is absent and canAddFragment refuses, mapBoxFragment stays null and
        // withMapBox and refreshMap do nothing.
        if (mapBoxFragment == null && FragmentHelper.canAddFragment(this)) {
            mapBoxFragment = MapBoxFragment.newInstance();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(com.zendelix.alpeadriatrail.R.id.fragment_container, mapBoxFragment, "map_box_fragment")
                    .commit();
        }

        // A restored fullscreen view keeps the horizontal padding and pulls the top and bottom out
        // by the toolbar height.
        if (fullscreen) {
            buttonLayout.setPadding(paddingStart, -toolbarHeight, paddingEnd, -toolbarHeight);
        } else {
            buttonLayout.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
        }

        // Non-animated calls apply the restored values immediately; setBottomButtonsVisible still
        // returns early when fullscreen is set.
        setButtonsVisible(buttonsVisible, false);
        setBottomButtonsVisible(bottomButtonsVisible, false);

        return viewBinder.getRootView();
    }

    /**
     * Gets called when the permission system has gotten a response from the user.
     *
     * @param requestCode  the request code that was passed with the permission request
     * @param permissions  that were requested
     * @param grantResults the result of the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the camera part first; its callback receives the original request arguments so
        // onCameraPermissionChecked can hand the same result on to the location check.
        PermissionHelper.onCameraPermissionResult(requireContext(), requestCode, permissions, grantResults, getView(), com.zendelix.skyline.R.drawable.ic_skyline_camera, com.zendelix.navigation.R.string.dialog_enableCameraSkyline, result -> onCameraPermissionChecked(requestCode, permissions, grantResults, result));
    }

    /**
     * A granted camera plus a true answer from requestLocationPermission starts skyline; otherwise
     * the same result is treated as a location permission response.
     */
    public final Unit onCameraPermissionChecked(int requestCode, String[] permissions, int[] grantResults, Boolean result) {
        if (result && PermissionHelper.requestLocationPermission(this)) {
            startSkylineIfAllowed();
        } else {
            PermissionHelper.onLocationPermissionResult(requireContext(), requestCode, permissions, grantResults, getView(), com.zendelix.alpeadriatrail.R.drawable.ic_suggest_pin, com.zendelix.navigation.R.string.dialog_enableLocation, this::onLocationPermissionChecked);
        }
        return null;
    }

    /**
     * Mirror of onCameraPermissionChecked: a granted location plus a true answer from
     * requestCameraPermission starts skyline, otherwise nothing happens.
     */
    public final Unit onLocationPermissionChecked(Boolean locationsResult) {
        if (locationsResult && PermissionHelper.requestCameraPermission(this)) {
            startSkylineIfAllowed();
        }
        return null;
    }

    /**
     * Saves every field that onCreate restores; the fullscreen override is skipped when null, and
     * super runs last.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_FULLSCREEN, fullscreen);
        outState.putBoolean(STATE_BUTTONS_VISIBLE, buttonsVisible);
        outState.putBoolean(STATE_BOTTOM_BUTTONS_VISIBLE, bottomButtonsVisible);
        outState.putBoolean(STATE_MAP_LOCKED, mapLocked);
        outState.putBoolean(STATE_MAP_LOCK_BUTTON_ENABLED, mapLockButtonEnabled);
        outState.putBoolean(STATE_MAP_SCALE_VIEW_ENABLED, scaleViewEnabled);
        outState.putBoolean(STATE_MAP_LEGEND_ENABLED, legendEnabled);
        outState.putInt(STATE_PADDING_START, paddingStart);
        outState.putInt(STATE_PADDING_TOP, paddingTop);
        outState.putInt(STATE_PADDING_END, paddingEnd);
        outState.putInt(STATE_PADDING_BOTTOM, paddingBottom);
        outState.putInt(STATE_ADDITIONAL_MAP_SCALE_PADDING, additionalScalePadding);
        if (fullscreenPadding != null) {
            outState.putIntArray(STATE_FULLSCREEN_PADDING, fullscreenPadding);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs for any changed key, not only the map-lock preference, so every preference write
     * rebuilds the overflow menu and the lock button.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateOverflowMenu();
        updateMapLockButton(false);
    }

    /**
     * Registrations here are paired one-to-one with the unregistrations in onStop, so the
     * receivers only act while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(menuItemListener, OverflowMenuFragment.MenuItemListener.intentFilter());
        // Only show/hide broadcasts for LocationPermissionFragment reach dialogListener.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(dialogListener, ActionStateListener.forClass(LocationPermissionFragment.class));
        // Only show/hide broadcasts for OfflineDownloadFragment reach offlineListener.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(offlineListener, ActionStateListener.forClass(OfflineDownloadFragment.class));

        OfflineModeManager.register(requireContext(), this);
        AudioguidePlayer.register(requireContext(), this);
        DeviceSettings.register(requireContext(), this);
        BuddyBeaconManager.register(requireContext(), this);
        ReachabilityState.register(requireContext(), this);

        // Preference changes arrive in onSharedPreferenceChanged until onStop removes the
        // listener.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Undoes each registration from onStart before calling super.
     */
    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(menuItemListener);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(dialogListener);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(offlineListener);

        OfflineModeManager.unregister(requireContext(), this);
        AudioguidePlayer.unregister(requireContext(), this);
        DeviceSettings.unregister(requireContext(), this);
        BuddyBeaconManager.unregister(requireContext(), this);
        ReachabilityState.unregister(requireContext(), this);

        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);

        super.onStop();
    }

    /**
     * Rebuilds the overflow speed dial from mapMenuResId: item visibility comes from user rights
     * and resource flags, items are sorted into lists, then zero visible items hide the button,
     * one makes it a direct shortcut, and two or more give mini buttons plus the full overflow
     * menu.
     */
    public final void updateOverflowMenu() {
        if (additionalOptionsFab == null || getContext() == null) {
            // the view has been destroyed
            return;
        }

        // A fresh Menu is built on each call, so visibility changes from earlier calls do not
        // carry over.
        Menu menu = mapMenuResId != null
                ? new MenuBuilder(requireContext())
                .withMenu(mapMenuResId)
                .build()
                : null;

        if (menu == null) {
            // client has not requested any menu so we simply dont show anything
            additionalOptionsFab.setVisibility(View.GONE);
            return;
        }

        // The user-based checks read the user field, which may still be unset before
        // CurrentUserStore delivers a value.
        boolean hasPremiumAccess = DialogUtils.isPremium(user);
        boolean hasDetailAccess = DialogUtils.hasDetailAccess(user);
        boolean hasMyMapAccess = DialogUtils.hasMyMapAccess(user);
        boolean hasFeatureAccess = FeatureChecker.hasPremium(requireContext());
        boolean hasReachabilityAccess = DialogUtils.hasReachabilityAccess(user);
        boolean offlineEnabled = getResources().getBoolean(com.zendelix.navigation.R.bool.offline__enabled);
        boolean skylineEnabled = getResources().getBoolean(com.zendelix.navigation.R.bool.skyline__enabled);
        boolean buddyBeaconEnabled = getResources().getBoolean(com.zendelix.navigation.R.bool.buddy_beacon__enabled);
        boolean destinationApp = getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled);
        boolean audioguideMenuEnabled = getResources().getBoolean(com.zendelix.navigation.R.bool.audioguide__enabled);
        // openMenuItems and hiddenMenuItems split every menu item by visibility; dialogMenuItems,
        // menuItems (map modes) and activitiesMenuItems are the categories handed to the overflow
        // menu.
        List<MenuItem> openMenuItems = new ArrayList<>();
        List<MenuItem> hiddenMenuItems = new ArrayList<>();
        List<MenuItem> dialogMenuItems = new ArrayList<>();
        List<MenuItem> activitiesMenuItems = new ArrayList<>();
        List<MenuItem> menuItems = new ArrayList<>();

        {
            // set item visibility by user privileges
            MenuItem item = menu.findItem(com.zendelix.alpeadriatrail.R.id.map_offline_mode);
            if (item != null) {
                // Visible with premium or feature access, or in a destination app with offline
                // enabled and at least one saved map; e.g. destination app, offline on, zero maps
                // and no premium gives a hidden item.
                item.setVisible(hasPremiumAccess || hasFeatureAccess || (destinationApp && offlineEnabled && OfflineMapStore.countMaps(requireContext(), false) > 0));
                // Listed as a dialog item only outside destination apps, but always as an
                // activity.
                if (!destinationApp) {
                    dialogMenuItems.add(item);
                }
                activitiesMenuItems.add(item);
            }
        }

        {
            MenuItem item = menu.findItem(com.zendelix.alpeadriatrail.R.id.map_audioguide);
            if (item != null) {
                item.setVisible(audioguideMenuEnabled);
                activitiesMenuItems.add(item);
            }
        }

        {
            MenuItem item = menu.findItem(com.zendelix.alpeadriatrail.R.id.map_my_map);
            if (item != null) {
                // Visible with My Map or feature access, yet a dialog item only with premium or
                // feature access.
                item.setVisible(hasMyMapAccess || hasFeatureAccess);
                if (hasPremiumAccess || hasFeatureAccess) {
                    dialogMenuItems.add(item);
                }
                activitiesMenuItems.add(item);
            }
        }

        {
            MenuItem item = menu.findItem(com.zendelix.alpeadriatrail.R.id.map_3d_mode);
            if (item != null) {
                // The 3D mode is never an activity, so it never becomes a mini button and only
                // appears through the overflow menu.
                item.setVisible(hasDetailAccess || hasFeatureAccess);
                if (!destinationApp) {
                    menuItems.add(item);
                }
            }
        }

        {
            MenuItem item = menu.findItem(com.zendelix.alpeadriatrail.R.id.map_skyline);
            if (item != null) {
                // Needs the skyline flag plus premium, feature access or a destination app; not an
                // activity either.
                item.setVisible((hasPremiumAccess || hasFeatureAccess || destinationApp) && skylineEnabled);
                if (!destinationApp) {
                    dialogMenuItems.add(item);
                }
            }
        }

        {
            MenuItem menuItem = menu.findItem(com.zendelix.alpeadriatrail.R.id.map_buddybeacon);
            if (menuItem != null) {
                // Only show if buddybeacon is enabled
                menuItem.setVisible((hasPremiumAccess || hasFeatureAccess || destinationApp) && buddyBeaconEnabled);
                activitiesMenuItems.add(menuItem);
                if (!destinationApp) {
                    dialogMenuItems.add(menuItem);
                }
            }
        }

        {
            MenuItem menuItem = menu.findItem(com.zendelix.alpeadriatrail.R.id.map_reachability);
            if (menuItem != null) {
                // Depends only on reachability access, with no resource flag.
                menuItem.setVisible(hasReachabilityAccess);
                activitiesMenuItems.add(menuItem);
            }
        }

        {
            // sort all menu items by their visibility
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem.isVisible()) {
                    openMenuItems.add(menuItem);
                } else {
                    hiddenMenuItems.add(menuItem);
                }
            }
        }

        // reset the speed dial
        additionalOptionsFab.collapse();
        additionalOptionsFab.setShowBadge(false);

        // Nothing visible means no button at all.
        if (openMenuItems.size() == 0) {
            // there is no entry of the menu visible - hide
            additionalOptionsFab.setVisibility(View.GONE);
            return;
        }

        // With exactly one visible item the main button becomes that item's icon and a click goes
        // straight to its handler, without any overflow menu.
        if (openMenuItems.size() == 1) {
            // only one menuItem should be shown
            additionalOptionsFab.setVisibility(View.VISIBLE);
            MenuItem item = openMenuItems.get(0);
            int id = item.getItemId();
            additionalOptionsFab.setFabImageDrawable(item.getIcon());
            additionalOptionsFab.setFabColorFilter(ContextCompat.getColor(requireContext(), com.zendelix.navigation.R.color.customer_colors__group_a_text));
            additionalOptionsFab.setOnClickListener(view -> onSpeedDialItemClicked(id, view));
            return;
        }

        // we have 2 or more entries in our menu
        // show menu button
        List<MenuItem> items = filterVisibleMenuItems(activitiesMenuItems);
        int maxMiniFabs = ThemeUtils.isTablet(requireContext()) && !ThemeUtils.isMultiWindow(requireActivity()) ? 0 : 3; // no mini fabs on tablets, else up to three
        int fabColor = MapColors.getMiniFabColor(requireContext(), this::withMapBoxFragment);
        // Stops once the speed dial holds maxMiniFabs mini buttons; e.g. four filtered items on a
        // phone give three mini buttons, and the badge then shows because 3 < 4. On a tablet
        // outside multi-window mode any filtered item turns the badge on.
        for (int i = 0; i < items.size() && additionalOptionsFab.getMiniFabCount() < maxMiniFabs; i++) {
            MenuItem item = items.get(i);
            additionalOptionsFab.addMiniFab(item.getTitle(), item.getIcon(), true, false, false, false, fabColor, view -> onOverflowItemClicked(item, view));
        }
        additionalOptionsFab.setShowBadge(additionalOptionsFab.getMiniFabCount() < items.size());
        additionalOptionsFab.setVisibility(View.VISIBLE);
        additionalOptionsFab.setFabImageResource(com.zendelix.alpeadriatrail.R.drawable.ic_overflow_group_a_24dp);
        // The lists are captured now, so the overflow menu reflects the state of this call until
        // the next rebuild.
        additionalOptionsFab.setOnClickListener(view -> showOverflowMenu(hiddenMenuItems, dialogMenuItems, menuItems, activitiesMenuItems, view));
    }

    /**
     * Applied through the controller only; the mapLocked field is not changed.
     */
    public static void setMapLocked(boolean locked, MapBoxFragment.MapController controller) {
        controller.setLocked(locked);
    }

    public static void applyScaleViewEnabled(boolean enabled, MapBoxFragment.MapController controller) {
        controller.setScaleViewEnabled(enabled);
    }

    public static boolean setPointerIconOnHover(View view, MotionEvent event) {
        view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_HAND));
        return true;
    }

    /**
     * Used as the button layout's touch listener; true consumes the event.
     */
    public final boolean onMapTouchLocked(View view, MotionEvent event) {
        return mapLocked;
    }

    /**
     * Called from applyMapState, which already requires the child map.
     */
    private void setMapScrollingEnabled(boolean scrollingEnabled) {
        mapBoxFragment.setScrollingEnabled(scrollingEnabled);
    }

    /**
     * Any entry on the child back stack counts as the download view showing: entering it switches
     * to fullscreen, an empty stack leaves fullscreen, and the event is passed on to the listener.
     */
    @Override
    public void onBackStackChanged() {
        MapEvent mapEvent = getChildFragmentManager().getBackStackEntryCount() == 0
                ? MapEvent.DOWNLOAD_HIDE
                : MapEvent.DOWNLOAD_SHOW;

        // check map situation
        switch (mapEvent) {
            case DOWNLOAD_SHOW:
                if (!isFullscreen()) {
                    toggleFullscreen();
                }
                break;
            case DOWNLOAD_HIDE:
                if (isFullscreen()) {
                    toggleFullscreen();
                }
                break;
            default:
                break;
        }

        // notify clients
        if (listener != null) {
            listener.onMapEvent(this, mapEvent);
        }
    }

    /**
     * Handles the two offline-mode dialogs shown by onOfflineStateChanged, matched by tag; the
     * positive button changes offline mode, and a ticked checkbox marks the hint key that
     * shouldShow checks.
     */
    @Override
    public void onDialogButtonClicked(AlertDialogFragment alertDialogFragment, int which) {
        if ("dialog_offline_mode_activate".equals(alertDialogFragment.getTag())) {
            OfflineModeManager offlineModeManager = new OfflineModeManager(requireContext());
            if (which == DialogInterface.BUTTON_POSITIVE) {
                offlineModeManager.setOfflineMode(true);
            }

            if (alertDialogFragment.isCheckboxChecked()) {
                new HintSettings(requireContext()).markShown("offline_mode_activation_hint_dialog");
            }
        }

        if ("dialog_offline_mode_deactivate".equals(alertDialogFragment.getTag())) {
            OfflineModeManager offlineModeManager = new OfflineModeManager(requireContext());
            if (which == DialogInterface.BUTTON_POSITIVE) {
                offlineModeManager.setOfflineMode(false);
            }

            if (alertDialogFragment.isCheckboxChecked()) {
                new HintSettings(requireContext()).markShown("offline_mode_deactivation_hint_dialog");
            }
        }

        // Called for every dialog result, so skyline dialogs are handled here as well.
        SkylineSupport.handleDialogResult(alertDialogFragment, which);
    }

    @Override
    public void onPanelAttached(DetailPanel panel) {
        // A new binder is created for each attach and detach call.
        new DetailPanelBinder(this).bindPanel(panel);
    }

    @Override
    public void onPanelDetached(DetailPanel panel) {
        new DetailPanelBinder(this).unbindPanel(panel);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void refreshMap() {
        if (mapBoxFragment != null) {
            mapBoxFragment.refresh();
        }
    }

    public boolean isMapLocked() {
        return mapLocked;
    }

    /**
     * Applied asynchronously once the map controller is available.
     */
    public final void updateScaleViewEnabled(boolean enabled) {
        this.withMapBox(controller -> MapFragment.applyScaleViewEnabled(enabled, controller));
    }

    /**
     * The callback runs only when a child map exists; otherwise the request is dropped without
     * notice.
     */
    public void withMapBox(ResultListener<MapBoxFragment.MapController> callback) {
        if (mapBoxFragment != null) {
            mapBoxFragment.requestMapController(callback);
        }
    }

    @Override
    public boolean onMapLongClick(MapBoxFragment fragment, LatLng latLng) {
        if (listener != null) {
            return listener.onMapLongClick(this, latLng);
        }
        return false;
    }

    /**
     * A tap first closes an open layer filter and counts as consumed; in single-pane mode it then
     * expands the panel when fullscreen and collapses it otherwise; false leaves the tap to the
     * child map.
     */
    @Override
    public boolean onMapClick(MapBoxFragment fragment, LatLng latLng) {
        if (isLayerFilterOpen()) {
            // close mini fabs first
            collapseLayerFilter();
            return true;
        }

        if (panelListener != null && !getNavigator().isDualPane()) {
            if (isFullscreen()) {
                panelListener.onExpand();
            } else {
                panelListener.onCollapse();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onSegmentClick(MapBoxFragment fragment, Segment segment, LatLng latLng) {
        if (listener != null) {
            listener.onSegmentClick(this, segment, latLng);
        }
    }

    @Override
    public void onSegmentLongClick(MapBoxFragment fragment, Segment segment, LatLng latLng) {
        if (listener != null) {
            listener.onSegmentLongClick(this, segment, latLng);
        }
    }

    @Override
    public void onLocationUpdate(MapBoxFragment fragment, Location location) {
        if (listener != null) {
            listener.onLocationUpdate(this, location);
        }
    }

    @Override
    public void onMapScale(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCALE);
        }
    }

    @Override
    public void onMapScaleBegin(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCALE_BEGIN);
        }
    }

    @Override
    public void onMapScaleEnd(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCALE_END);
        }
    }

    @Override
    public void onScaleViewVisibilityChanged(MapBoxFragment fragment, boolean visible) {
        if (listener != null) {
            listener.onMapEvent(this, visible ? MapEvent.MAP_SCALE_VIEW_VISIBLE : MapEvent.MAP_SCALE_VIEW_INVISIBLE);
        }
    }

    @Override
    public void onOfflineSavingAvailabilityChanged(MapBoxFragment fragment, boolean available) {
        if (listener != null) {
            listener.onMapEvent(this, available ? MapEvent.OFFLINE_SAVING_AVAILABLE : MapEvent.OFFLINE_SAVING_UNAVAILABLE);
        }
    }

    @Override
    public void onCameraChanged(MapBoxFragment fragment, CameraPosition cameraPosition, LatLngBounds mapBounds) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.CAMERA_CHANGED);
        }

        // application of compass heading
        int heading = (int) Math.round(-cameraPosition.bearing);
        compass.setMapRotation(heading);
    }

    @Override
    public void onCameraBearingChanged(MapBoxFragment fragment, CameraBearing cameraBearing) {
        // A null bearing resets the compass to 0; otherwise the degrees are negated, e.g. 45.6
        // becomes -46.
        int heading = 0;
        if (cameraBearing != null) {
            heading = -Math.round(cameraBearing.getDegrees());
        }

        compass.setCompassRotation(heading);
    }

    @Override
    public void onCameraIdle(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.CAMERA_IDLE);
        }
    }

    @Override
    public void onMapScrollBegin(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCROLL_BEGIN);
        }
    }

    @Override
    public void onMapScroll(MapBoxFragment fragment) {
        // Any scroll closes the layer filter mini buttons before clients hear of it.
        collapseLayerFilter();

        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCROLL);
        }
    }

    @Override
    public void onMapScrollEnd(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCROLL_END);
        }
    }

    @Override
    public void onMapTapped(MapBoxFragment fragment, LatLng latLng, List<OoiSnippet> snippets) {
        if (listener != null) {
            listener.onMapTapped(this, latLng, snippets);
        }
    }

    @Override
    public void onMapRegionSelected(MapBoxFragment fragment, LatLng latLng, List<OoiSnippet> snippets) {
        if (listener != null) {
            listener.onSnippetsClicked(this, latLng, snippets);
        }
    }

    @Override
    public void onSnippetMarkerClicked(MapBoxFragment fragment, OoiSnippet snippet) {
        if (listener != null) {
            listener.onSnippetMarkerClicked(this, snippet);
        }
    }

    @Override
    public void onSnippetInfoClicked(MapBoxFragment fragment, OoiSnippet snippet) {
        if (listener != null) {
            listener.onSnippetInfoClicked(this, snippet);
        }
    }

    @Override
    public void onMarkerClicked(MapBoxFragment fragment, String id, Marker marker) {
        if (listener != null) {
            listener.onMarkerClicked(this, id, marker);
        }
    }

    @Override
    public View onMarkerInfoWindow(MapBoxFragment fragment, String id, Marker marker) {
        return listener != null ? listener.getMarkerInfoView(this, id, marker) : null;
    }

    @Override
    public void onMarkerInfoWindowClicked(MapBoxFragment fragment, String id, Marker marker) {
        if (listener != null) {
            listener.onMarkerInfoWindowClicked(this, id, marker);
        }
    }

    @Override
    public void onMarkerLongClick(MapBoxFragment fragment, String id, Marker marker) {
        if (listener != null) {
            listener.onMarkerLongClick(this, id, marker);
        }
    }

    @Override
    public View onSnippetInfoView(MapBoxFragment fragment, OoiSnippet snippet) {
        return listener != null ? listener.getSnippetInfoView(this, snippet) : null;
    }

    @Override
    public boolean onSnippetLongClick(MapBoxFragment fragment, OoiSnippet snippet, LatLng latLng) {
        // Without a listener the long click is reported as consumed.
        return listener == null || listener.onSnippetLongClick(this, snippet, latLng);
    }

    @Override
    public void onSnippetSelected(MapBoxFragment fragment, OoiSnippet snippet) {
        if (listener != null) {
            listener.onSnippetSelected(this, snippet);
        }
    }

    @Override
    public void onSnippetSecondaryTap(MapBoxFragment fragment, OoiSnippet snippet) {
        if (listener != null) {
            listener.onSnippetSecondaryTap(this, snippet);
        }
    }

    @Override
    public void onSnippetDragStart(MapBoxFragment fragment, OoiSnippet snippet, LatLng position, LatLng originPosition) {
        if (listener != null) {
            listener.onSnippetDragStart(this, snippet, position, originPosition);
        }
    }

    @Override
    public void onSnippetDragEnd(MapBoxFragment fragment, OoiSnippet snippet, LatLng position, LatLng originPosition) {
        if (listener != null) {
            listener.onSnippetDragEnd(this, snippet, position, originPosition);
        }
    }

    @Override
    public void onMapLayerChanged(MapBoxFragment fragment, MapStyleOption mapStyleOption) {
        // The locate button icon follows the new style before clients are told.
        updateLocateIcon(mapStyleOption);

        if (listener != null) {
            listener.onMapLayerChanged(this, mapStyleOption);
        }
    }

    /**
     * Runs only when the child map is ready. With no save running, offline mode on and the map now
     * online, it offers to deactivate offline mode, or shows a top toast once that hint was
     * dismissed; with offline mode off and the map offline it offers activation if that hint is
     * still due. The dialogs cannot be cancelled and are answered in onDialogButtonClicked.
     */
    @Override
    public void onOfflineStateChanged(MapBoxFragment fragment, boolean isOffline) {
        if (this.mapBoxFragment != null && this.mapBoxFragment.isMapReady()) {
            OfflineModeManager offlineModeManager = new OfflineModeManager(requireContext());
            HintSettings hintSettings = new HintSettings(requireContext());
            if (!SaveOfflineService.isRunning() && offlineModeManager.isOfflineMode() && !isOffline) {
                if (hintSettings.shouldShow("offline_mode_deactivation_hint_dialog")) {
                    showFragment(AlertDialogFragment.builder().message(getString(com.zendelix.navigation.R.string.alert_offlinemode_textandroid)).positiveButton(getString(com.zendelix.navigation.R.string.offline_mode_deactivate)).negativeButton(getString(com.zendelix.navigation.R.string.alert_okay_got_it)).title(getString(com.zendelix.navigation.R.string.alert_offline_mode_activated)).checkboxVisible(true).cancelable(false).checkboxText(getString(com.zendelix.navigation.R.string.notShowAnymore)).build(), "dialog_offline_mode_deactivate");
                } else {
                    final Toast toast = Toast.makeText(requireContext(), com.zendelix.navigation.R.string.alert_offlinemode_notification, Toast.LENGTH_LONG);
                    // The toast sits at the top, pushed down by 125 converted with toPixels.
                    toast.setGravity(Gravity.TOP, 0, DisplayUtils.toPixels(requireContext(), 125.0F));
                    toast.show();
                }
            } else if (!SaveOfflineService.isRunning() && !offlineModeManager.isOfflineMode() && isOffline && hintSettings.shouldShow("offline_mode_activation_hint_dialog")) {
                // show a dialog if the user could potentially enter offline mode now
                showFragment(AlertDialogFragment.builder().message(getString(com.zendelix.navigation.R.string.alert_map_downloaded_text)).positiveButton(getString(com.zendelix.navigation.R.string.activate)).negativeButton(getString(com.zendelix.navigation.R.string.alert_okay_got_it)).title(getString(com.zendelix.navigation.R.string.offline_mode_offline_maps_available)).checkboxVisible(true).cancelable(false).checkboxText(getString(com.zendelix.navigation.R.string.notShowAnymore)).build(), "dialog_offline_mode_activate");
            }
        }
    }

    /**
     * Open means the button is visible and holds at least one mini button, as added by
     * showLayerFilterOptions.
     */
    public final boolean isLayerFilterOpen() {
        return layerFilterFab.getVisibility() == View.VISIBLE && layerFilterFab.getMiniFabCount() > 0;
    }

    public final void onDataChanged(OfflineMapsState data) {
        updateOverflowMenu();
    }

    /**
     * Remembers whether the filter was open, collapses it, reconfigures for the new group and
     * reopens it without animation, so a change while open rebuilds the options with the current
     * highlight.
     */
    public final void updateLayerFilter(LayerFilter layerFilter) {
        if (layerFilterFab == null) {
            return;
        }

        // note the state and collapse
        boolean open = isLayerFilterOpen();
        collapseLayerFilter();

        LayerFilter.Group group = layerFilter != null ? layerFilter.getGroup() : null;
        // A null filter, a null group or a group without options hides the button.
        if (group != null && !group.getOptions().isEmpty()) {
            layerFilterFab.setVisibility(View.VISIBLE);
            layerFilterFab.setFabImageResource(group.getIconRes());
            // The tag carries the group to showLayerFilterOptions.
            layerFilterFab.setTag(group);
            if (open) {
                showLayerFilterOptions(false);
            }
        } else {
            layerFilterFab.setVisibility(View.GONE);
        }
    }

    /**
     * Pads the button layout and the map with the arguments; store=true also saves them as partial
     * padding, keeping stored values for -1 arguments. In fullscreen each -1 entry of
     * fullscreenPadding falls back to the argument: override {-1, 100, -1, -1}, arguments (10, 20,
     * 30, 40) and scale padding 5 give map padding (10, 105, 30, 40).
     */
    public final void applyPadding(int left, int top, int right, int bottom, int additionalScalePadding, boolean store) {
        if (store) {
            paddingStart = left != -1 ? left : paddingStart;
            paddingTop = top != -1 ? top : paddingTop;
            paddingEnd = right != -1 ? right : paddingEnd;
            paddingBottom = bottom != -1 ? bottom : paddingBottom;
            this.additionalScalePadding = additionalScalePadding != -1 ? additionalScalePadding : this.additionalScalePadding;
        }

        // apply for this view
        PaddingHelper.applyViewPadding(buttonLayout, left, top, right, bottom);

        if (fullscreen && fullscreenPadding != null) {
            int fullscreenLeft = fullscreenPadding[0] != -1 ? fullscreenPadding[0] : left;
            int fullscreenTop = fullscreenPadding[1] != -1 ? fullscreenPadding[1] : top;
            int fullscreenRight = fullscreenPadding[2] != -1 ? fullscreenPadding[2] : right;
            int fullscreenBottom = fullscreenPadding[3] != -1 ? fullscreenPadding[3] : bottom;
            mapBoxFragment.setMapPadding(fullscreenLeft, fullscreenTop + additionalScalePadding, fullscreenRight, fullscreenBottom);
            return;
        }

        mapBoxFragment.setMapPadding(left, top + additionalScalePadding, right, bottom);
    }

    /**
     * In fullscreen only the stored partial values change and, with an override, the map padding,
     * while the button layout keeps its fullscreen padding; in partial mode applyPadding stores
     * and applies everything. The lock button padding is updated in both cases.
     */
    public final void updatePadding(int left, int top, int right, int bottom, int additionalScalePadding) {
        if (fullscreen) {
            this.paddingStart = left != -1 ? left : this.paddingStart;
            this.paddingTop = top != -1 ? top : this.paddingTop;
            this.paddingEnd = right != -1 ? right : this.paddingEnd;
            this.paddingBottom = bottom != -1 ? bottom : this.paddingBottom;
            this.additionalScalePadding = additionalScalePadding != -1 ? additionalScalePadding : this.additionalScalePadding;

            if (this.fullscreenPadding != null) {
                int fullscreenLeft = this.fullscreenPadding[0] == -1 ? left : this.fullscreenPadding[0];
                int fullscreenTop = this.fullscreenPadding[1] == -1 ? top : this.fullscreenPadding[1];
                int fullscreenRight = this.fullscreenPadding[2] == -1 ? right : this.fullscreenPadding[2];
                int fullscreenBottom = this.fullscreenPadding[3] == -1 ? bottom : this.fullscreenPadding[3];

                // notify the mapboxFragment on new padding values in fullscreen
                mapBoxFragment.setMapPadding(fullscreenLeft, fullscreenTop + additionalScalePadding, fullscreenRight, fullscreenBottom);
            }
        } else {
            // notify the mapboxFragment on new padding values in partial
            applyPadding(left, top, right, bottom, additionalScalePadding, true);
        }

        // application of padding for the floating action buttons in this view
        int fabMargin = DisplayUtils.toPixels(requireContext(), 8.0F);
        // Worked case: left 0 and a converted margin of 16 give fabLeft 16; on a phone or in
        // multi-window fabMargin becomes 32, so fabTop is top + 32.
        int fabLeft = left + fabMargin;

        if (!ThemeUtils.isTablet(requireContext()) || ThemeUtils.isMultiWindow(requireActivity())) {
            // give more border for small screens
            fabMargin = fabLeft * 2;
        }

        int fabTop;
        // In fullscreen a set override top replaces the top argument as the base.
        if (fullscreen && this.fullscreenPadding != null && this.fullscreenPadding[1] != -1) {
            fabTop = this.fullscreenPadding[1] + fabMargin;
        } else {
            fabTop = top + fabMargin;
        }

        PaddingHelper.applyFabPadding(mapLockButton, fabLeft, fabTop, right, bottom);
    }

    /**
     * Turns each list into an id array and opens the overflow menu with them; activity ids pass
     * the same runtime filter as the mini buttons. The bottom window padding clears the layer
     * selection button, the layer filter button when visible, three margins and paddingBottom;
     * e.g. margin 16, heights 96 and 96 give 96 + 112 + 48 + paddingBottom.
     */
    public final void showOverflowMenu(List<MenuItem> hidden, List<MenuItem> dialog, List<MenuItem> mapModes, List<MenuItem> activities, View view) {
        int[] hiddenFeatures = new int[hidden.size()];
        for (int i = 0; i < hidden.size(); i++) {
            hiddenFeatures[i] = hidden.get(i).getItemId();
        }

        int[] dialogFeatures = new int[dialog.size()];
        for (int i = 0; i < dialog.size(); i++) {
            dialogFeatures[i] = dialog.get(i).getItemId();
        }

        int[] mapModeFeatures = new int[mapModes.size()];
        for (int i = 0; i < mapModes.size(); i++) {
            mapModeFeatures[i] = mapModes.get(i).getItemId();
        }

        List<MenuItem> items = filterVisibleMenuItems(activities);
        int[] mapActivities = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            mapActivities[i] = items.get(i).getItemId();
        }

        float margin = DisplayUtils.toPixelsFloat(requireContext(), 8.0F);
        int offset = layerFilterFab.getVisibility() == View.VISIBLE ? Math.round(layerFilterFab.getHeight() + margin) : 0;
        int[] windowPadding = {0, 0, Math.round(margin), layerSelectionButton.getHeight() + offset + Math.round(margin * 3.0F) + paddingBottom};

        getNavigator().replace(OverflowMenuFragment.newInstance(false, mapMenuResId, windowPadding, hiddenFeatures, dialogFeatures, mapModeFeatures, mapActivities), OverflowMenuFragment.class.getName());
    }

    /**
     * Opens the layer filter options with animation, or collapses them when already open.
     */
    public final void onSpeedDialToggle() {
        if (layerFilterFab == null) {
            return;
        }

        if (!isLayerFilterOpen()) {
            showLayerFilterOptions(true);
        } else {
            collapseLayerFilter();
        }
    }

    /**
     * Both click paths run menuItemListener's dispatch directly instead of sending a broadcast.
     */
    public final void onSpeedDialItemClicked(int itemId, View view) {
        menuItemListener.onMenuItemClicked(itemId);
    }

    public final void onOverflowItemClicked(MenuItem menuItem, View view) {
        menuItemListener.onMenuItemClicked(menuItem.getItemId());
    }

    /**
     * Adds one mini button per option of the group stored in the tag, colouring the selected
     * option and painting the rest white; with animation each grows from zero height and alpha.
     */
    public final void showLayerFilterOptions(boolean animated) {
        if (layerFilterFab == null || layerFilterFab.getTag() == null) {
            return;
        }

        LayerFilter.Group group = (LayerFilter.Group) layerFilterFab.getTag();
        if (group == null || group.getOptions().isEmpty()) {
            return;
        }

        LayerFilter.Option currentOption = layerSelector.getSelected();
        if (currentOption == null) {
            // With nothing selected the group's default index is clamped into range; e.g. -1
            // becomes 0, and 7 with three options becomes 2.
            int idx = Math.min(Math.max(0, group.getDefaultIndex()), group.getOptions().size() - 1);
            currentOption = group.getOptions().get(idx);
        }

        for (LayerFilter.Option option : group.getOptions()) {
            int color = option.equals(currentOption)
                    ? option.getColor()
                    : ContextCompat.getColor(requireContext(), com.zendelix.navigation.R.color.oa_white);
            View miniFab = layerFilterFab.addMiniFab(option.getTitle(), requireContext().getDrawable(option.getIconRes()), false, false, false, false, color, v -> onLayerFilterClicked(option, v));

            if (animated) {
                miniFab.setAlpha(0f);
                miniFab.setScaleY(0f);
                miniFab.animate().scaleY(1f).alpha(1f).start();
            }
        }
    }

    public final void collapseLayerFilter() {
        if (layerFilterFab == null) {
            return;
        }

        layerFilterFab.collapse();
    }

    /**
     * select stores the choice; the updateLayerFilter call then rebuilds the open mini buttons so
     * the highlight follows it.
     */
    public final void onLayerFilterClicked(LayerFilter.Option option, View view) {
        layerSelector.select(option);
        updateLayerFilter(layerSelector.getValue());
    }

    /**
     * Ignored while the child map exists but is not ready; otherwise it runs the same locate-me
     * handling as onLocateMeRequested.
     */
    private void onCompassClicked(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isMapReady()) {
            return;
        }
        this.withMapBox(this::onLocateMeRequested);
    }

    public final void onLayerFilterButtonClicked(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isMapReady()) {
            return;
        }
        onSpeedDialToggle();
    }

    public final void onLayerSelectionClicked(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isMapReady()) {
            return;
        }
        this.withMapBox(this::showLayerPanel);
    }

    /**
     * The controller is not used; the layer panel is shown from the navigator's current fragment.
     */
    public final void showLayerPanel(MapBoxFragment.MapController controller) {
        BaseFragment currentFragment = this.getNavigator().currentFragment();
        if (currentFragment != null) {
            currentFragment.showFragment(LayerSelectionFragment.newInstance(requireContext(), false), LayerSelectionFragment.class.getName());
        }
    }

    public final void onAddFacilityClicked(View view) {
        getNavigator().add(AddFacilityFragment.newInstance(requireContext()), AddFacilityFragment.class.getName(), null, null);
    }

    /**
     * Adjust state of this instance to the values set by the client.
     */
    public void applyMapState(UiEventResult result, UiState uiState) {
        if (this.getContext() == null) {
            return;
        }

        // Map controls start one converted pixel unit right of the locate button's right edge.
        mapBoxFragment.setControlsStartOffset(locateMeButton.getRight() + DisplayUtils.toPixelsFloat(getContext(), 1.0F));
        setMapScrollingEnabled(result.mapScrollingEnabled);
        if (result.bottomButtonsVisible != null) {
            setBottomButtonsVisible(result.bottomButtonsVisible, true);
        }

        if (result.compassVisibility != null) {
            compass.setVisibility(result.compassVisibility);
        }

        if (result.mapLockButtonEnabled != null) {
            mapLockButtonEnabled = result.mapLockButtonEnabled;
            updateMapLockButton(false);
        }

        if (result.facilityButtonEnabled != null) {
            facilityButtonEnabled = result.facilityButtonEnabled;
            updateFacilityButton(false);
        }

        if (result.scaleViewEnabled != null) {
            // The assignment stores the value and passes it on in one step.
            updateScaleViewEnabled(scaleViewEnabled = result.scaleViewEnabled);
        }

        if (result.legendEnabled != null) {
            // store state for later processing
            legendEnabled = result.legendEnabled;

            if (this.legendView != null) {
                this.legendView.animate().cancel();
                // Cancelling first stops an earlier fade from overriding the new target.
                this.legendView.animate().alpha(legendEnabled ? 1.0F : 0.0F).setDuration(300L).start();
            }
        }

        int[] padding = result.padding;
        // The inset is added on the left in landscape and at the bottom otherwise; a -1 entry
        // becomes the inset alone. Example: inset 48 with bottom -1 gives 48, with bottom 20 gives
        // 68. The values are written into result.padding itself.
        if (uiState.applyInset) {
            // the inset is added at the left in landscape, else at the bottom
            if (ThemeUtils.isLandscape(requireActivity())) {
                padding[0] = padding[0] != -1 ? uiState.inset + padding[0] : uiState.inset;
            } else {
                padding[3] = padding[3] != -1 ? uiState.inset + padding[3] : uiState.inset;
            }
        }

        // Set before updatePadding so the new override is used there.
        this.fullscreenPadding = result.fullscreenPadding;
        updatePadding(padding[0], padding[1], padding[2], padding[3], result.additionalScalePadding);

        // The menu is rebuilt only when the resource id changes; Objects.equals also handles null
        // on either side.
        if (!Objects.equals(result.mapMenuResId, this.mapMenuResId)) {
            this.mapMenuResId = result.mapMenuResId;
            updateOverflowMenu();
        }

        if (this.legendView != null) {
            if (result.legendTopPadding != null) {
                // Zero keeps the legend flush; any other value gets an extra 16 converted with
                // toPixels.
                int legendPadding = result.legendTopPadding == 0 ? 0 : result.legendTopPadding + DisplayUtils.toPixels(requireContext(), 16.0F);
                this.legendView.setPadding(0, legendPadding, 0, 0);
            }
        }
    }

    /**
     * Toggles between fullscreen and partial screen mode. The buttons are faded in or out.
     */
    public void toggleFullscreen() {
        if (getActivity() == null) {
            return;
        }

        // toggle fullscreen
        fullscreen = !fullscreen;

        if (fullscreen) {
            setButtonsVisible(false, true);
            updateMapLockButton(true);
            int offset = -DisplayUtils.toPixels(requireContext(), 90.0F);
            applyPadding(0, offset, 0, offset, additionalScalePadding, false);
            updateScaleViewEnabled(scaleViewEnabled);
        } else {
            setButtonsVisible(true, true);
            // don't let map lock persist
            if (mapLocked) {
                mapLocked = false;
            }
            updateMapLockButton(true);
            applyPadding(paddingStart, paddingTop, paddingEnd, paddingBottom, additionalScalePadding, false);
        }

        // notify clients
        if (listener != null) {
            listener.onMapEvent(this, fullscreen ? MapEvent.FULLSCREEN_ENABLED : MapEvent.FULLSCREEN_DISABLED);
        }
    }

    /**
     * Also sets clickability: the compass follows visible alone, the bottom controls need both
     * visible and bottomButtonsVisible.
     */
    public final void setButtonsVisible(boolean visible, boolean animated) {
        buttonsVisible = visible;
        float alpha = visible ? 1f : 0f;

        if (animated) {
            buttonLayout.animate().alpha(alpha).start();
        } else {
            buttonLayout.setAlpha(alpha);
        }

        compass.setClickable(visible);
        layerSelectionButton.setClickable(visible && bottomButtonsVisible);
        additionalOptionsFab.setClickable(visible && bottomButtonsVisible);
        layerFilterFab.setClickable(visible && bottomButtonsVisible);
        locateMeButton.setClickable(visible && bottomButtonsVisible);
        facilityButton.setClickable(visible && bottomButtonsVisible);
    }

    public void setBottomButtonsVisible(boolean visible, boolean animated) {
        // Ignored in fullscreen, and an animated call is a no-op when the value is unchanged. The
        // early return also skips all alpha and clickability work; a call without animation, as
        // from a new view, always applies the value to the buttons.
        if (fullscreen) {
            // ignoring command, because we are in fullscreen mode
            return;
        }

        if (animated && this.bottomButtonsVisible == visible) {
            // in case nothing has changed
            return;
        }

        // applying the state to the internal bookkeeping field
        this.bottomButtonsVisible = visible;
        float alpha = visible ? 1f : 0f;

        if (animated) {
            locateMeButton.animate().alpha(alpha).start();
            layerSelectionButton.animate().alpha(alpha).start();
            additionalOptionsFab.animate().alpha(alpha).start();
            layerFilterFab.animate().alpha(alpha).start();
        } else {
            locateMeButton.setAlpha(alpha);
            layerSelectionButton.setAlpha(alpha);
            additionalOptionsFab.setAlpha(alpha);
            layerFilterFab.setAlpha(alpha);
        }

        locateMeButton.setClickable(visible);
        layerSelectionButton.setClickable(visible);
        additionalOptionsFab.setClickable(visible);
        layerFilterFab.setClickable(visible);
    }

    /**
     * Keeps only visible items whose ids appear below and whose runtime condition holds; visible
     * items with any other id are dropped.
     */
    public final List<MenuItem> filterVisibleMenuItems(List<MenuItem> menuItems) {
        List<MenuItem> filtered = new ArrayList<>();
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem menuItem = menuItems.get(i);
            if (!menuItem.isVisible()) {
                continue;
            }

            if (menuItem.getItemId() == com.zendelix.alpeadriatrail.R.id.map_offline_mode) {
                // adds the corresponding button, if the map is in offline mode and is not saving
                if (!SaveOfflineService.isRunning() && offlineModeManager.isOfflineMode()) {
                    filtered.add(menuItem);
                }
            } else if (menuItem.getItemId() == com.zendelix.alpeadriatrail.R.id.map_audioguide) {
                // adds the corresponding button, if the audioguide is playing
                if (AudioguideStore.Holder.getInstance(requireContext()).isPlaying()) {
                    // The icon change is made on the shared MenuItem, so it persists while this
                    // menu instance is used.
                    menuItem.setIcon(com.zendelix.alpeadriatrail.R.drawable.ic_headphones_activated_black_16dp);
                    filtered.add(menuItem);
                }
            } else if (menuItem.getItemId() == com.zendelix.alpeadriatrail.R.id.map_my_map) {
                // adds the corresponding button, if my map is enabled
                if (DeviceSettings.AppSettingsStore.getInstance((Application) requireContext().getApplicationContext()).isMyMapEnabled()) {
                    filtered.add(menuItem);
                }
            } else if (menuItem.getItemId() == com.zendelix.alpeadriatrail.R.id.map_buddybeacon) {
                // adds the corresponding button, if buddy beacon is active or enabled
                if (BuddyBeaconSettings.Holder.getInstance(requireContext()).isActive() || DeviceSettings.AppSettingsStore.getInstance((Application) requireContext().getApplicationContext()).isBuddyBeaconEnabled()) {
                    filtered.add(menuItem);
                }
            } else if (menuItem.getItemId() == com.zendelix.alpeadriatrail.R.id.map_reachability) {
                // adds the corresponding button, if reachability is enabled and available
                if (DeviceSettings.AppSettingsStore.getInstance((Application) requireContext().getApplicationContext()).isReachabilityEnabled() && reachabilityState.isAvailable()) {
                    filtered.add(menuItem);
                }
            }
        }
        return filtered;
    }

    @Override
    public void onLegendRequested() {
        // The tag check keeps at most one legend sheet open at a time.
        if (!this.hasFragmentShown("LEGEND_BOTTOM_SHEET")) {
            this.showFragment(LegendBottomSheet.newInstance(legendView.getLegends()), "LEGEND_BOTTOM_SHEET");
        }
    }

    /**
     * Tints the control buttons when the theme asks for it, skipping any null view, then passes
     * the overlays that have a legend and exist on the current style to the legend view, updates
     * the layer selector from the map settings and notifies the listener.
     */
    @Override
    public void onLegendLoaded(MapBoxFragment fragment, MapSettings mapSettings) {
        if (ThemeUtils.usesTintedButtons(requireContext())) {
            List<View> buttons = Arrays.asList(locateMeButton, layerSelectionButton, layerFilterFab, compass, mapLockButton);
            final int tintColor = MapColors.getTintColor(requireContext(), mapSettings);

            for (View button : buttons) {
                if (button == null) {
                    continue;
                }
                button.setBackgroundTintList(ColorStateList.valueOf(tintColor));
            }
        }

        List<BaseMapOverlay> overlays = new ArrayList<>();
        for (BaseMapOverlay mapOverlay : mapSettings.getOverlays()) {
            if (mapOverlay.isAvailableOnMapStyle(mapSettings.getStyle()) && mapOverlay.isWithLegend()) {
                overlays.add(mapOverlay);
            }
        }

        // Registered before setOverlays, so the layout caused by the new overlays is already
        // checked for overlap; the one of an earlier load is removed first.
        this.legendView.removeOnLayoutChangeListener(legendLayoutListener);
        this.legendView.addOnLayoutChangeListener(legendLayoutListener);
        this.legendView.setOverlays(overlays, this.requireActivity());
        // Updates the shared selection from the loaded map settings.
        layerSelector.setValue(mapSettings.layerFilter(requireContext()));

        if (listener != null) {
            listener.onMapLegendLoaded(this, mapSettings);
        }
    }

    /**
     * Tracks the location when the compass reports it available, otherwise opens the location
     * permission fragment; the event fires in both cases.
     */
    public final void onLocateMeRequested(MapBoxFragment.MapController controller) {
        if (compass.isAvailable()) {
            controller.trackLocation();
        } else {
            // request for permission to get location information
            getNavigator().replace(LocationPermissionFragment.newInstance(), LocationPermissionFragment.class.getName());
        }

        if (listener != null) {
            listener.onMapEvent(this, MapEvent.LOCATE_ME_BUTTON_CLICKED);
        }
    }

    /**
     * The event fires before the callback reaches the child map, which must exist here.
     */
    public final void onLocateMeResult(LocationButton.Callback callback) {
        if (this.listener != null) {
            this.listener.onMapEvent(this, MapEvent.LOCATE_ME_BUTTON_CLICKED);
        }

        this.mapBoxFragment.handleLocationButton(callback);
    }

    /**
     * The button exists only when the global map-lock preference and mapLockButtonEnabled are both
     * true. When shown it is opaque and clickable in partial mode, and in fullscreen only while
     * locked, so an unlocked fullscreen map keeps it invisible and inert; the icon reflects
     * mapLocked.
     */
    public final void updateMapLockButton(boolean animated) {
        if (mapLockButton == null) {
            return;
        }

        Context context = this.getContext();

        if (context == null) {
            return;
        }

        boolean lockMapGlobally = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(com.zendelix.navigation.R.string.preference_key_app_general_map_lock), false);
        boolean show = lockMapGlobally && mapLockButtonEnabled;
        mapLockButton.setVisibility(show ? View.VISIBLE : View.GONE);
        float alpha = show && (!isFullscreen() || mapLocked) ? 1f : 0f;

        if (animated) {
            mapLockButton.animate().cancel();
            mapLockButton.animate().alpha(alpha).start();
        } else {
            mapLockButton.setAlpha(alpha);
        }

        mapLockButton.setClickable(show && (!isFullscreen() || mapLocked));
        mapLockButton.setImageResource(mapLocked ? com.zendelix.alpeadriatrail.R.drawable.ic_lock : com.zendelix.alpeadriatrail.R.drawable.ic_unlock);
    }

    /**
     * Uses the same rule for alpha as the lock button but leaves clickability as setButtonsVisible
     * set it.
     */
    public final void updateFacilityButton(boolean animated) {
        if (facilityButton == null) {
            return;
        }

        facilityButton.setVisibility(this.facilityButtonEnabled ? View.VISIBLE : View.GONE);
        boolean show = this.facilityButtonEnabled && (!isFullscreen() || mapLocked);
        float alpha = show ? 1f : 0f;

        if (animated) {
            facilityButton.animate().cancel();
            facilityButton.animate().alpha(alpha).start();
        } else {
            facilityButton.setAlpha(alpha);
        }
    }

    /**
     * Toggles the map lock and asks the panel listener to expand or collapse accordingly.
     */
    public final void onMapLockClicked(View view) {
        // toggle lock state
        mapLocked = !mapLocked;

        // The panel is moved only when the new lock state and fullscreen differ: locking in
        // partial mode collapses the panel, unlocking in fullscreen expands it.
        if (mapLocked && !isFullscreen() || (!mapLocked && isFullscreen())) {
            if (isFullscreen()) {
                panelListener.onExpand();
            } else {
                panelListener.onCollapse();
            }
        }

        updateMapLockButton(true);
    }

    /**
     * Rebuilds the overflow menu because item visibility depends on the user's access rights.
     */
    public final void setUser(User user) {
        this.user = user;
        updateOverflowMenu();
    }

    /**
     * Runs whichever click handler updateOverflowMenu last set: the single item, the overflow
     * menu, or the one from onCreateView.
     */
    public void clickAdditionalOptions() {
        if (additionalOptionsFab != null) {
            additionalOptionsFab.callOnClick();
        }
    }

    /**
     * Receives requests to collapse or expand the panel beside the map.
     */
    public interface PanelListener {
        void onCollapse();

        void onExpand();
    }

    /**
     * Locks through the controller only, leaving the mapLocked field and the lock button
     * unchanged.
     */
    public final void applyMapLock(boolean locked) {
        this.withMapBox(controller -> MapFragment.setMapLocked(locked, controller));
    }

    /**
     * The tint needs a context, so without one the icon is set but left untinted.
     */
    public final void updateLocateIcon(MapStyleOption mapStyleOption) {
        if (locateMeButton != null) {
            locateMeButton.setImageResource(mapStyleOption.getIconRes());
            if (mapStyleOption.hasTint() && getContext() != null) {
                locateMeButton.setColorFilter(ContextCompat.getColor(getContext(), mapStyleOption.getTintColorRes()));
            } else {
                locateMeButton.clearColorFilter();
            }
        }
    }

    /**
     * Compares the legend content's bottom with the bottom button row's top in window coordinates.
     * On overlap a non-dense legend becomes DENSE and a dense one is hidden; e.g. legend top 800
     * with height 300 ends at 1100, past buttons at 1000. Without overlap, a moved bottom expands
     * the legend unless its mode was just changed, in which case only that flag is cleared.
     */
    public final void onLegendLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        View contentView = this.legendView.getContentView();
        if (contentView != null) {
            int[] legendPosition = new int[2];
            contentView.getLocationInWindow(legendPosition);

            int[] buttonsPosition = new int[2];
            bottomButtonLayout.getLocationInWindow(buttonsPosition);

            if (legendPosition[1] + contentView.getHeight() > buttonsPosition[1]) {
                // shrink or hide the legend if there's not enough space
                if (this.legendView.getLegendViewingMode() == MapLegendView.ViewingMode.DENSE) {
                    this.legendView.setViewingMode(requireActivity(), MapLegendView.ViewingMode.HIDE);
                } else {
                    this.legendView.setViewingMode(requireActivity(), MapLegendView.ViewingMode.DENSE);
                }
            } else {
                if (!this.legendView.getLegendModeChanged() && oldBottom != bottom) {
                    this.legendView.setViewingMode(this.requireActivity(), MapLegendView.ViewingMode.EXPANDED);
                } else {
                    this.legendView.setLegendModeChanged(false);
                }
            }
        }
    }

    /**
     * On supported devices skyline starts at once when both permission requests return true;
     * otherwise the flow continues in onRequestPermissionsResult. Unsupported devices get a dialog
     * naming the missing sensors.
     */
    public final void checkSkylineSupport() {
        if (VECompatibilityCheck.isVirtualEyeSupported(requireContext())) {
            // has virtual eye support
            if (PermissionHelper.requestLocationPermission(this) && PermissionHelper.requestCameraPermission(this)) {
                startSkylineIfAllowed();
            }
        } else {
            // device does not support skyline
            this.showFragment(AlertDialogFragment.builder()
                    .title(getString(com.zendelix.navigation.R.string.skyline_onboarding_notcompatible_message))
                    .message(VECompatibilityCheck.getMissingSensorsMessage(requireContext(), getString(com.zendelix.navigation.R.string.skyline_onboarding_notcompatible_description)))
                    .positiveButton(getString(com.zendelix.navigation.R.string.close))
                    .dismissible(true)
                    .build(), "dialog_skyline_not_compatible");
        }
    }

    /**
     * Does nothing unless SkylineSupport reports ready; then a known location outside the project
     * region shows a dialog, one inside asks for access, and a missing location shows a short
     * toast.
     */
    public final void startSkylineIfAllowed() {
        if (SkylineSupport.isSkylineReady(this)) {
            Location currentLocation = LocationProvider.getLastLocation(requireContext());

            if (currentLocation != null) {
                if (ProjectRegions.isOutsideProjectRegion(requireContext(), LocationUtils.toLatLng(currentLocation))) {
                    // location is not in the project region
                    showFragment(AlertDialogFragment.builder().message(getString(com.zendelix.navigation.R.string.alert_not_in_project_region)).positiveButton(getString(com.zendelix.navigation.R.string.close)).build(), "dialog_skyline_outside_bounds");
                } else {
                    // location is ok - start skyline
                    requestSkylineAccess();
                }
            } else {
                // location returned null
                Toast.makeText(requireContext(), getString(com.zendelix.navigation.R.string.error_geolocationFailed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void requestSkylineAccess() {
        DialogUtils.checkSkylineAccess(this, this::onSkylineAccessResult);
    }

    /**
     * Denied access outside destination apps shows the skyline onboarding and records the missing
     * feature; destination apps always take the other branch, which shows onboarding while it is
     * incomplete and the network is up, otherwise starts the skyline activity, and records feature
     * use.
     */
    public final Unit onSkylineAccessResult(Boolean result) {
        if (!result && !getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled)) {
            FragmentUtils.showOnboardingPages(getNavigator().currentFragment(), Arrays.asList(new OnboardingItem.Entry(FragmentUtils.OnboardingFeature.SKYLINE), new OnboardingItem.Entry(FragmentUtils.OnboardingFeature.SKYLINE_OFFLINE)));
            Analytics.trackSkylineUnavailable();
        } else {
            if (!onboardingState.isCompleted() && ConnectivityHelper.isNetworkAvailable(requireContext())) {
                FragmentUtils.showOnboardingPagesWithTag(this, Arrays.asList(new OnboardingItem.Entry(FragmentUtils.OnboardingFeature.SKYLINE), new OnboardingItem.Entry(FragmentUtils.OnboardingFeature.SKYLINE_OFFLINE, OnboardingItem.Action.OPEN_FEATURE)), "dialog_skyline_onboarding");
            } else {
                startActivity(IntentFactory.createSkylineIntent(requireContext(), getActivity() != null && getResources().getBoolean(com.zendelix.navigation.R.bool.firebase__enabled) && Analytics.isFirebaseActive(getActivity().getApplication())));
            }
            Analytics.trackFeature(Analytics.Feature.SKYLINE);
        }
        return null;
    }

    /**
     * Unit-returning adapter that lets MapColors.getMiniFabColor reach the map controller through
     * withMapBox.
     */
    public final Unit withMapBoxFragment(ResultListener<MapBoxFragment.MapController> listener) {
        this.withMapBox(listener);
        return null;
    }
}
