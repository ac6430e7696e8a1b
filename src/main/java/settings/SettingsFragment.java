/*
 * Builds the app's settings screens from a preference XML resource and wires each preference it
 * finds to a handler. Handlers open module fragments, show dialogs through the parent host
 * fragment, share or delete log files, start offline-storage actions and switch developer servers.
 * On the main screens it observes the user LiveData from UserViewModel, and onChanged switches the
 * account entries between the signed-in and signed-out layouts. A hand-driven
 * FragmentLifecycleOwner follows the view's lifetime, so observers registered on it stop when the
 * view is destroyed. The storage screen also attaches OfflineCacheCallback, so a progress snackbar
 * follows cache broadcasts while the screen is resumed.
 */
package settings;

import account.LogoutFragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentKt;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.snackbar.Snackbar;
import com.mapbox.mapboxsdk.storage.FileSource;
import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.Utils;
import com.zendelix.sdk.api.util.DeviceStatistic;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.FirebaseTokenProvider;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.ShareIntents;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.BaseModuleFragment;
import com.zendelix.showcase.framework.ThemeUtils;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.offline.ClearOfflineDatabaseService;
import com.zendelix.showcase.offline.OfflineTypes;
import com.zendelix.showcase.settings.ButtonPreference;
import com.zendelix.showcase.settings.MultilinePreferenceCategory;
import com.zendelix.showcase.ixvavio.TrackStatsHelper;

import app.ui.ConnectedAccountsModuleFragment;
import modules.LanguageRegionFragment;
import modules.OfflineModuleFragment;
import modules.PrivacyFragment;
import app.ui.UserPreferenceFragment;
import app.ui.UserPreferenceModuleFragment;
import app.ui.WebViewModuleFragment;

import offline.OfflineCacheEvents;
import offline.OfflineCacheManager;

import viewmodel.UserViewModel;

import storage.ImageStorage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import tips.DialogFlagsReset;

import app.settings.AppSettings;
import core.DebugCrasher;
import core.PushTokenProvider;

import licenses.LicensesDialog;

import alert.AlertDialogFragment;
import app.dialog.BaseDialogFragment;

import strings.AlertDialogFactory;

import app.feature.FeatureChecker;

import app.navigation.FragmentUtils;
import login.LoginSource;

/**
 * <p>Displays app settings using a PreferenceScreen.</p>
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Observer<User> {

    /**
     * Applies the new switch state to each non-confidential FileLogger inside the shared
     * configuration's StackedLogger. The lambda captures the boolean, so each logger keeps
     * reporting the value fixed at this toggle until the next one. It returns true in every case,
     * so the switch stores its value even when nothing could be updated.
     */
    public static boolean onSupportLogToggled(Preference preference, Object newValue) {
        final boolean isSupportLogEnabled = (Boolean) newValue;
        final Configuration configuration = OA.getSharedConfiguration();
        // With no shared configuration there is no logger to adjust, but the toggle is still
        // accepted so the stored preference changes.
        if (configuration == null) {
            return true;
        }
        final Logger logger = configuration.getLogger();
        // A logger that is not a StackedLogger is left untouched; only the file loggers nested
        // inside a stack are switched here.
        if (logger instanceof StackedLogger) {
            final List<Logger> loggers = ((StackedLogger) logger).getLoggers();
            for (final Logger l : loggers) {
                // Confidential file loggers keep their current enabled state; only the other file
                // loggers follow the support-debug switch.
                if (!l.isConfidentialLogger() && l instanceof FileLogger) {
                    l.setLogEnabled(() -> isSupportLogEnabled);
                }
            }
        }
        return true;
    }

    /**
     * Uses the same display rule as setTokenPreference, but returns a Unit so it can serve as the
     * Kotlin fetchToken callback in bindFirebaseToken. It returns null rather than Unit.INSTANCE,
     * and the result is not used.
     */
    public static Unit applyTokenPreference(EditTextPreference tokenPreference, String token) {
        if (token != null) {
            // The token is shown both as the summary and as the editable text, so opening the
            // field shows the full value.
            tokenPreference.setSummary(token);
            tokenPreference.setText(token);
        } else {
            // A null token shows "-" as the summary and a placeholder as the text, so the edit
            // field never opens with null text.
            tokenPreference.setSummary("-");
            tokenPreference.setText("No token available");
        }
        return null;
    }

    /**
     * Void counterpart of applyTokenPreference, used by bindPushToken; for a null token it sets
     * the same placeholder summary and text.
     */
    public static void setTokenPreference(EditTextPreference tokenPreference, String token) {
        if (token != null) {
            tokenPreference.setSummary(token);
            tokenPreference.setText(token);
        } else {
            tokenPreference.setSummary("-");
            tokenPreference.setText("No token available");
        }
    }

    /**
     * Created in onCreateView and centered over the list; it stays null before the view exists,
     * which showLoading checks before using it.
     */
    public LoadingStateView loadingView;

    /**
     * The list view returned by PreferenceFragmentCompat. showLoading makes it invisible while the
     * loading view is busy, so it keeps its layout space.
     */
    public View contentView;

    /**
     * Created in onCreate and scoped to this fragment. Its user LiveData drives onChanged, and
     * onCanAutoLoginResult reads its current value to decide whether a logout is needed.
     */
    public UserViewModel viewModel;

    /**
     * Not final, because onDestroyView swaps in a fresh instance. A registry that has reached
     * DESTROYED cannot be moved back to CREATED for a new view.
     */
    public FragmentLifecycleOwner lifecycleOwner = new FragmentLifecycleOwner();

    /**
     * One receiver instance for the fragment's whole life; onActivityCreated adds it to the
     * lifecycle owner only when the storage screen is shown.
     */
    public final OfflineCacheCallback lifecycleObserver = new OfflineCacheCallback();

    /**
     * The current cache-progress snackbar, or null when none is active; it is assigned and cleared
     * only in showCacheSnackbar.
     */
    public Snackbar snackbar;

    /**
     * Casts the parent fragment to SettingsHostFragment, so a parent of another type throws
     * ClassCastException. Without a parent this returns null, and callers treat that as having no
     * host.
     */
    private BaseFragment.Callbacks getFragmentCallback() {
        final SettingsHostFragment fragment = (SettingsHostFragment) getCallbackFragment();
        if (fragment != null) {
            return fragment.getCallbacks();
        }

        return null;
    }

    /**
     * Broadcast receiver for offline-cache events that is also a lifecycle observer. ON_RESUME
     * registers it with LocalBroadcastManager and ON_PAUSE unregisters it, so cache events reach
     * the snackbar only while the owner is resumed.
     */
    public class OfflineCacheCallback extends OfflineCacheEvents implements LifecycleObserver {

        @Override
        public void onFinished(boolean success, String error) {
            // The snackbar is hidden before the context check, so it is dismissed even when the
            // fragment has already been detached.
            showCacheSnackbar(false);

            final Context context = getContext();
            if (context == null) {
                return;
            }

            // The cache manager is marked inactive once the operation ends, whether it succeeded
            // or failed.
            new OfflineCacheManager(context).setActive(false);

            if (!success) {
                // A failure without a message falls back to the generic unknown-error string, so
                // the toast never shows null.
                String errorMessage = error != null ? error : getString(R.string.unknown_error);

                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Each start event asks for the snackbar; showCacheSnackbar ignores the call when one is
         * already shown or queued.
         */
        @Override
        public void onStarted() {
            showCacheSnackbar(true);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void registerBroadcastReceiver() {
            // Events sent while paused were missed, so on resume the snackbar is synced to the
            // service's current clearing state before listening again.
            showCacheSnackbar(ClearOfflineDatabaseService.isClearing());
            // Uses the intent filter that OfflineCacheEvents provides, so this receiver gets
            // exactly the actions that class handles.
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(this, OfflineCacheEvents.getIntentFilter());
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void unregisterBroadcastReceiver() {
            // Pairs with the registration on resume, so the receiver never stays registered across
            // a pause.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(this);
        }
    }

    /**
     * Minimal LifecycleOwner whose state is moved by hand from the fragment callbacks. LiveData
     * observers and lifecycle observers bound to it follow the preference view's lifetime rather
     * than the fragment's.
     */
    public static class FragmentLifecycleOwner implements LifecycleOwner {

        public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

        @NonNull
        @Override
        public LifecycleRegistry getLifecycle() {
            return lifecycleRegistry;
        }
    }

    /**
     * Runs the optional inner listener first; if it vetoes, the summary is left alone and false
     * stops the framework from storing the value. Otherwise a ListPreference shows the entry label
     * for the value: if value "b" sits at index 1 of the entry values, the summary becomes
     * entries[1]. Any other preference shows the raw string.
     */
    public static boolean notifyPreferenceChanged(Preference.OnPreferenceChangeListener listener, Preference preference, Object value) {
        if (listener != null && !listener.onPreferenceChange(preference, value)) {
            return false;
        }
        // A null value would throw here, so both callers must pass a non-null value;
        // bindPreference guarantees this with its empty-string default.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            // findIndexOfValue returns -1 when no entry value matches, and the summary is then
            // cleared instead of showing a raw value.
            preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
        } else {
            preference.setSummary(stringValue);
        }
        return true;
    }

    /**
     * Wraps an optional listener so every change goes through notifyPreferenceChanged's summary
     * update.
     */
    public static Preference.OnPreferenceChangeListener createChangeListener(Preference.OnPreferenceChangeListener listener) {
        return (preference, value) -> notifyPreferenceChanged(listener, preference, value);
    }

    /**
     * Installs the wrapping listener and runs it once with the stored string, or "" when unset, so
     * the summary is correct on first display. Because the value is read with getString, this only
     * suits preferences persisted as strings; a stored boolean would make getString throw
     * ClassCastException.
     */
    public static void bindPreference(Preference preference, Preference.OnPreferenceChangeListener listener) {
        Preference.OnPreferenceChangeListener currentListener = createChangeListener(listener);
        preference.setOnPreferenceChangeListener(currentListener);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        // This first call also passes through the inner listener. For example, the
        // offline-directory binding runs onOfflineDirectoryChanged right away with the stored
        // path.
        currentListener.onPreferenceChange(preference, preferences.getString(preference.getKey(), ""));
    }

    /**
     * Binding without an inner listener: only the summary tracks the value, and every change is
     * accepted.
     */
    public static void bindPreferenceDefault(Preference preference) {
        bindPreference(preference, null);
    }

    //
    // Preference

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Loads the preferences from an XML resource.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        //
        // Account

        PreferenceCategory accountCategory = getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        // Every account entry starts hidden; onChanged later reveals either the sign-in entry or
        // the signed-in entries once the user LiveData delivers.
        if (accountCategory != null) {
            // Hide all preferences for the moment
            for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                accountCategory.getPreference(i).setVisible(false);
            }

            // When the buddy-beacon resource flag is false, its entry is removed from the account
            // category. onChanged therefore null-checks it before attaching a click listener.
            if (!getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                accountCategory.removePreference(getPreferenceScreen().findPreference(getString(R.string.preference_key_app_buddybeacon_screen)));
            }
        }

        //
        // Settings

        SwitchPreferenceCompat saveImagesTogglePreference =
                getPreferenceManager().findPreference(
                        getString(R.string.preference_key_app_general_save_images_to_storage));
        if (saveImagesTogglePreference != null) {
            // The listener accepts every change and only schedules a hint refresh; see
            // onSaveImagesChanged.
            saveImagesTogglePreference.setOnPreferenceChangeListener(this::onSaveImagesChanged);
        }
        // Fills the hint once at creation from the current switch state; later toggles refresh it
        // through onSaveImagesChanged.
        updateSaveImagesHint();

        SwitchPreferenceCompat mobileDataSyncPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_mobile_data_sync_images));
        if (mobileDataSyncPreference != null) {
            // Copies each change into RepositoryManager's sync setting, so sync behavior follows
            // the switch as well as the stored preference.
            mobileDataSyncPreference.setOnPreferenceChangeListener(this::onMobileDataSyncChanged);
        }

        Preference resetDialogPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_reset_dialogs));
        if (resetDialogPreference != null) {
            // Resets the stored onboarding, tips, coach-mark and dialog flags, then shows a toast.
            resetDialogPreference.setOnPreferenceClickListener(this::onResetDialogs);
        }

        Preference resyncPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_resync));
        if (resyncPreference != null) {
            // A click only shows a confirmation dialog tagged "reset_sync"; no resync is started
            // from this fragment.
            resyncPreference.setOnPreferenceClickListener(this::confirmResync);
        }

        Preference clearOfflineContentPreference = findPreference(getString(R.string.preference_key_app_storage_clear_offline_content));
        if (clearOfflineContentPreference != null) {
            // Starts the clearing service directly, without a confirmation dialog.
            clearOfflineContentPreference.setOnPreferenceClickListener(this::onClearOfflineContent);
        }

        SwitchPreferenceCompat activateSyncDebug =
                findPreference(
                        getString(R.string.preference_key_app_general_activate_sync_debug));

        Preference showSyncLog = findPreference(
                getString(R.string.preference_key_app_general_show_sync_debug));

        if (activateSyncDebug != null) {
            // When the sync-debug switch is off and its share entry exists, both are hidden. The
            // pair is therefore shown only while the stored value is on.
            if (!activateSyncDebug.isChecked() && showSyncLog != null) {
                activateSyncDebug.setVisible(false);
                showSyncLog.setVisible(false);
            }

            // The listener is attached even when the switch is hidden, so turning it off still
            // reaches RepositoryManager.
            activateSyncDebug.setOnPreferenceChangeListener(this::onSyncLogToggled);
        }

        if (showSyncLog != null) {
            showSyncLog.setOnPreferenceClickListener(this::onShareSyncLog);
        }

        final SwitchPreferenceCompat activateSupportDebug = findPreference(
                getString(R.string.preference_key_app_general_activate_support_debug));
        final Preference showSupportDebug = findPreference(
                getString(R.string.preference_key_app_general_show_support_debug));

        if (activateSupportDebug != null) {
            // Same rule for support debugging, but the parent category is hidden as well, so no
            // empty section header remains.
            if (!activateSupportDebug.isChecked() && showSupportDebug != null) {
                activateSupportDebug.setVisible(false);
                showSupportDebug.setVisible(false);
                final Preference supportCat = activateSupportDebug.getParent();
                if (supportCat != null) {
                    supportCat.setVisible(false);
                }
            }
            // The handler is static because it only touches the shared configuration's loggers,
            // not this fragment.
            activateSupportDebug.setOnPreferenceChangeListener(SettingsFragment::onSupportLogToggled);
        }

        if (showSupportDebug != null) {
            showSupportDebug.setOnPreferenceClickListener(this::onShareSupportLog);
        }

        SwitchPreferenceCompat gpsDebugging =
                findPreference(
                        getString(R.string.preference_key_app_tracking_gps_debugging_enabled));
        final Preference recordedGpsCsvExport = findPreference(getString(
                R.string.preference_key_app_tracking_recorded_gps_csv));

        if (gpsDebugging != null) {
            // isEnabled is false inside the branch below, so every setVisible(isEnabled) call
            // there hides the preference.
            boolean isEnabled = gpsDebugging.isChecked();

            if (!isEnabled) {
                final Preference gpsCat = gpsDebugging.getParent();
                // Hide the whole GPS debugging category if there is one.
                if (gpsCat != null) {
                    // Hiding the parent category also hides both GPS entries it holds, so they
                    // need no separate calls.
                    gpsCat.setVisible(isEnabled);
                } else {
                    // Without a parent category, hide the preferences themselves.
                    gpsDebugging.setVisible(isEnabled);
                    if (recordedGpsCsvExport != null) {
                        recordedGpsCsvExport.setVisible(isEnabled);
                    }
                }
            }
        }

        if (recordedGpsCsvExport != null) {
            // The CSV export handler is attached whether or not the entry is visible.
            recordedGpsCsvExport.setOnPreferenceClickListener(this::onExportGpsCsv);
        }

        Preference offlineContentPreference = findPreference(getString(R.string.preference_key_app_storage_offline_content));
        if (offlineContentPreference != null) {
            offlineContentPreference.setOnPreferenceClickListener(this::onOfflineContentClicked);
        }

        Preference offlineMapsPreference = findPreference(getString(R.string.preference_key_app_storage_offline_maps));
        if (offlineMapsPreference != null) {
            offlineMapsPreference.setOnPreferenceClickListener(this::onOfflineMapsClicked);
        }

        //
        // Developer Modus

        Preference developerMode = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_mode_screen));
        if (developerMode != null) {
            // The developer-mode screen shows only when AppSettings exists and reports developer
            // mode enabled; a null AppSettings keeps it hidden.
            AppSettings appSettings = OAApplication.getAppSettings(getContext());
            developerMode.setVisible(appSettings != null && appSettings.isDeveloperModeEnabled());
        }

        Preference showDeviceStats = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_show_device_statistics));
        if (showDeviceStats != null) {
            showDeviceStats.setOnPreferenceClickListener(this::onShowDeviceStatistics);
        }

        CheckBoxPreference writeLog =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_write_log));
        ListPreference logLevelPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_log_priority));
        Preference sendLogPref =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_send_log));

        if (writeLog != null) {
            // The log level and send entries are enabled from AppSettings.isLoggingEnabled(), not
            // from the checkbox's state; later toggles update them through onWriteLogToggled.
            boolean isLoggingEnabled = AppSettings.isLoggingEnabled();
            if (logLevelPreference != null) {
                logLevelPreference.setEnabled(isLoggingEnabled);
            }

            if (sendLogPref != null) {
                sendLogPref.setEnabled(isLoggingEnabled);
            }

            // The lambda captures the level and send entries, so later toggles of the checkbox
            // enable or disable them together.
            writeLog.setOnPreferenceChangeListener((preference, value) -> onWriteLogToggled(logLevelPreference, sendLogPref, preference, value));
        }

        // Bind loglevel preference
        if (logLevelPreference != null) {
            // The summary shows the entry label for the stored log level, and changes are accepted
            // without extra checks.
            bindPreferenceDefault(logLevelPreference);
        }

        if (sendLogPref != null) {
            // The delete entry below is wired only when the send entry exists, so both depend on
            // the same lookup.
            sendLogPref.setOnPreferenceClickListener(this::onShareWriteLog);

            Preference deleteLog = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_delete_log));
            if (deleteLog != null) {
                deleteLog.setOnPreferenceClickListener(this::onDeleteLogs);
            }
        }

        Preference makeTrackLonger = findPreference(getString(R.string.preference_key_app_developer_make_track_longer));
        if (makeTrackLonger != null) {
            makeTrackLonger.setOnPreferenceClickListener(this::onMakeTrackLonger);
        }

        // Where split screen is already in use, the force option is hidden; where it is not, the
        // suppress option is hidden. Only the option that would change behavior stays visible.
        boolean canTablet = getResources().getBoolean(R.bool.use_split_screen);
        CheckBoxPreference forceTabletDisplay =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_force_split_screen));
        if (forceTabletDisplay != null && canTablet) {
            forceTabletDisplay.setVisible(false);
        }

        CheckBoxPreference suppressTabletDisplay =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_suppress_split_screen));
        if (suppressTabletDisplay != null && !canTablet) {
            suppressTabletDisplay.setVisible(false);
        }

        // Bind offline directory preferences
        ListPreference offlineDirPreference =
                findPreference(getString(R.string.preference_key_app_developer_offline_directory));
        if (offlineDirPreference != null) {
            // This summary is provisional: bindPreference below replaces it with the matching
            // entry label, or clears it when the stored value matches no entry, as with the ""
            // default.
            String currentPath = FileSource.getResourcesCachePath(requireContext());

            offlineDirPreference.setSummary(currentPath);

            // Map a label for each storage location to its directory.
            Map<String, File> fileDirs = new LinkedHashMap<String, File>();
            fileDirs.put("Internal", requireContext().getFilesDir());

            File[] filesDirs = requireContext().getExternalFilesDirs(null);
            if (filesDirs != null && filesDirs.length > 0) {
                for (int i = 0; i < filesDirs.length; i++) {
                    // The first external directory is labeled "External", and later ones are
                    // numbered from 2. With three external directories the labels are External,
                    // External 2 and External 3.
                    fileDirs.put(i == 0 ? "External" : "External " + (i + 1), filesDirs[i]);
                }
            }

            // Create entries and values for the UI and clean up items which are null
            List<CharSequence> offlineCacheAbsolutePathsLabels = new ArrayList<>();
            List<CharSequence> offlineCacheAbsolutePathsValues = new ArrayList<>();
            for (Map.Entry<String, File> entry : fileDirs.entrySet()) {
                // getExternalFilesDirs can return null elements for storage that is not available.
                // Those are skipped in the same pass that fills both lists, so index i of labels
                // and values always names the same directory.
                if (entry != null && entry.getValue() != null) {
                    // Generate entry labels that look like: Internal: /data/user/0/com.zendelix.showcase/files
                    offlineCacheAbsolutePathsLabels.add(entry.getKey().concat(": ").concat(entry.getValue().getAbsolutePath()));
                    offlineCacheAbsolutePathsValues.add(entry.getValue().getAbsolutePath());
                }
            }

            offlineDirPreference.setEntries(offlineCacheAbsolutePathsLabels.toArray(new CharSequence[0]));
            offlineDirPreference.setEntryValues(offlineCacheAbsolutePathsValues.toArray(new CharSequence[0]));

            // Bind the OnPreferenceChangeListener.
            bindPreference(offlineDirPreference, (preference, newValue) ->
                    onOfflineDirectoryChanged(offlineDirPreference, preference, newValue));
        }

        ListPreference apiServerPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server));
        EditTextPreference apiOtherServerPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server_other_hostname));

        // Both entries are required: the list chooses the server, and the edit field shows or
        // holds the hostname for the chosen one.
        if (apiServerPreference != null && apiOtherServerPreference != null) {
            // Shows the stored hostname as the field's summary before bindApiServerPreference
            // recomputes it.
            bindPreferenceDefault(apiOtherServerPreference);
            // Installs its own change listener on the list and sets both summaries from the
            // current configuration.
            bindApiServerPreference(apiServerPreference, apiOtherServerPreference);
        }

        ButtonPreference apiInfoPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server_info));
        if (apiInfoPreference != null) {
            // The lambda passes the concrete ButtonPreference so its title can name the web view.
            apiInfoPreference.setOnPreferenceClickListener((preference) -> onApiServerInfo(apiInfoPreference, preference));
        }

        EditTextPreference debugUserPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_debug_user_token));
        if (debugUserPreference != null) {
            // The same binding is repeated in onChanged, so the listener is in place on every user
            // update.
            bindTokenPreference(debugUserPreference);
        }

        ListPreference navigationServerPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_navigation_server));
        EditTextPreference navigationOtherServerPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_navigation_server_other_hostname));

        if (navigationServerPreference != null && navigationOtherServerPreference != null) {
            // bindNavigationServerPreference then replaces the listener this installs and sets
            // both summaries again, so only the later call's listener stays active.
            bindPreferenceDefault(navigationServerPreference);
            bindNavigationServerPreference(navigationServerPreference, navigationOtherServerPreference);
        }

        EditTextPreference helpMeChuckPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_help_me_chuck));
        if (helpMeChuckPreference != null) {
            // Entering text in this field runs a developer command instead of storing a value; see
            // onDeveloperCommand.
            bindHelpMeChuck(helpMeChuckPreference);
        }

        EditTextPreference pushTokenPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_push_token));
        // The push token is fetched only when the provider reports it is available; otherwise the
        // field keeps its XML defaults.
        if (pushTokenPreference != null && (PushTokenProvider.isAvailable(requireContext()))) {
            bindPushToken(pushTokenPreference);
        }

        EditTextPreference firebaseTokenPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_firebase_ab_testing_token));
        // The second token is gated on the same push provider availability check, not on a check
        // of its own provider.
        if (firebaseTokenPreference != null && (PushTokenProvider.isAvailable(requireContext()))) {
            bindFirebaseToken(firebaseTokenPreference);
        }

        ListPreference mapServerPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_map_server));
        EditTextPreference mapOtherServerPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_map_server_other_hostname));

        if (mapServerPreference != null && mapOtherServerPreference != null) {
            // As with the navigation server, bindMapServerPreference overrides the listener and
            // summaries set here.
            bindPreferenceDefault(mapServerPreference);
            bindMapServerPreference(mapServerPreference, mapOtherServerPreference);
        }

        ListPreference customMapViewPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_custom_map_view_fps));
        if (customMapViewPreference != null) {
            // Shows the chosen frame-rate entry as the summary.
            bindPreferenceDefault(customMapViewPreference);
        }

        ListPreference mapTheme =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_map_theme));
        if (mapTheme != null) {
            bindPreferenceDefault(mapTheme);
        }

        //
        // App Permissions

        Preference permissions = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_permissions));
        if (permissions != null) {
            // Opens the system app-details screen for this package.
            permissions.setOnPreferenceClickListener(this::onPermissionsClicked);
        }

        //
        // Preference Licenses/Version

        Preference versionPreference = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_version));
        if (versionPreference != null) {
            // The summary shows the short version, while a click shows the detailed version text
            // in a dialog.
            versionPreference.setSummary(VersionInfo.getShortVersion());
            versionPreference.setOnPreferenceClickListener(this::onVersionInfoClicked);
        }

        final Preference licensesPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_info_licenses));
        if (licensesPreference != null) {
            // Opens the licenses dialog built from the raw notices resource.
            licensesPreference.setOnPreferenceClickListener(this::showLicenses);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ViewModelProvider(this) scopes the model to this fragment, so each settings sub-screen
        // gets its own UserViewModel.
        viewModel = new ViewModelProvider(this).get(UserViewModel.class);

        // The result listener is registered on the parent's fragment manager. A profile-deleted
        // result shows the loading state and adds a headless LogoutFragment.
        if ((getParentFragment() != null)) {
            FragmentKt.setFragmentResultListener(getParentFragment(),
                    "profile_deletion_module_fragment_profile_deleted",
                    (requestKey, result) -> {
                        boolean profileDeleted = result.getBoolean("profile_deleted", false);
                        if (profileDeleted) {
                            showLoading(true);

                            // The tag "logout_fragment" is what onChanged looks up to keep the
                            // loading state while the logout is still in progress.
                            getChildFragmentManager().beginTransaction()
                                    .add(LogoutFragment.newInstance(), "logout_fragment")
                                    .commit();
                        }

                        // The listener is a Kotlin function type, so it must return Unit.INSTANCE.
                        return Unit.INSTANCE;
                    });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view is kept in contentView so showLoading can hide it while the loading view
        // is shown.
        contentView = super.onCreateView(inflater, container, savedInstanceState);

        // The FrameLayout stacks the loading view on top of the full-size list.
        FrameLayout rootView = new FrameLayout(requireContext());
        rootView.addView(contentView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        loadingView = new LoadingStateView(getContext());
        FrameLayout.LayoutParams loadingFittingLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        loadingFittingLayoutParams.gravity = Gravity.CENTER;
        rootView.addView(loadingView, loadingFittingLayoutParams);

        // All item animation durations are set to zero, so visibility changes made in onChanged
        // appear at once instead of animating row inserts and removals.
        if (getListView().getItemAnimator() != null) {
            getListView().getItemAnimator().setAddDuration(0);
            getListView().getItemAnimator().setChangeDuration(0);
            getListView().getItemAnimator().setRemoveDuration(0);
            getListView().getItemAnimator().setMoveDuration(0);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only screens whose key is in getRootScreenKeys observe the user. They show the loading
        // state until the first value arrives, and use the view-bound owner so observation ends in
        // onDestroyView.
        if (getRootScreenKeys().contains(getPreferenceScreen().getKey())) {
            showLoading(true);
            viewModel.getUser().observe(getLifecycleOwner(), this);
        }

        // Only the storage screen gets the cache receiver, and it then follows the same resume and
        // pause events as the view-bound owner.
        if (getString(R.string.preference_key_app_storage_screen).equals(getPreferenceScreen().getKey())) {
            getLifecycleOwner().getLifecycle().addObserver(lifecycleObserver);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ON_CREATE is sent once the view exists; onActivityCreated, which runs after this, can
        // then register observers on a created owner.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        // The pause, stop and destroy events are sent before super, so observers tear down while
        // the fragment is still in its previous state.
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // The destroyed registry cannot be reused, so a new owner is installed for the next view;
        // observers tied to the old one are already removed.
        lifecycleOwner = new FragmentLifecycleOwner();
        super.onDestroyView();
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }

    /**
     * The dialog is shown in the child fragment manager, using the clicked preference's key as its
     * tag.
     */
    public final boolean showLicenses(Preference preference) {
        new LicensesDialog.Builder(requireContext())
                .setRawResource(R.raw.notices)
                .build()
                .show(getChildFragmentManager(), preference.getKey());
        return true;
    }

    //
    // Developer Modus

    public final void bindApiServerPreference(ListPreference preference, EditTextPreference otherPreference) {

        // Without a shared configuration, production is taken as the active server for the
        // summaries below.
        Configuration sharedConfiguration = OA.getSharedConfiguration();

        final Configuration.ApiServer apiServer = sharedConfiguration != null ?
                sharedConfiguration.getApiServer() : Configuration.ApiServer.production();

        String defaultValue = getString(R.string.preference_value_app_developer_api_server_default);
        String productionValue = getString(R.string.preference_value_app_developer_api_server_production);
        String approvalValue = getString(R.string.preference_value_app_developer_api_server_approval);
        String developmentValue = getString(R.string.preference_value_app_developer_api_server_development);
        String otherValue = getString(R.string.preference_value_app_developer_api_server_other);

        // productionValue is reused as the label of the actually configured server. The default
        // entry's summary then names it in parentheses, for example the default label followed by
        // the approval label when the configuration points at approval.
        if (!apiServer.isProduction()) {
            if (apiServer.isApproval()) {
                productionValue = approvalValue;
            } else if (apiServer.isDevelopment()) {
                productionValue = developmentValue;
            } else {
                productionValue = otherValue;
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // getValue must be non-null here, otherwise equals throws; the list is expected to have a
        // stored or XML default value.
        if (preference.getValue().equals(defaultValue)) {
            otherPreference.setEnabled(false);
            // With the default entry chosen, the hostname field shows the configured server's host
            // and cannot be edited.
            otherPreference.setSummary(apiServer.getValue());
            preference.setSummary(
                    defaultValue
                            .concat(" (")
                            .concat(productionValue)
                            .concat(")")
            );
        } else if (preference.getValue().equals(approvalValue)) {
            otherPreference.setEnabled(false);
            otherPreference.setSummary(Configuration.ApiServer.approval().getValue());
            preference.setSummary(preference.getValue());
        } else if (preference.getValue().equals(developmentValue)) {
            otherPreference.setEnabled(false);
            otherPreference.setSummary(Configuration.ApiServer.development().getValue());
            preference.setSummary(preference.getValue());
        } else if (preference.getValue().equals(otherValue)) {
            // The custom hostname becomes editable only when developer mode is on. When
            // AppSettings is null, the enabled state from XML is left unchanged.
            AppSettings appSettings = OAApplication.getAppSettings(getContext());
            if (appSettings != null) {
                otherPreference.setEnabled(appSettings.isDeveloperModeEnabled());
            }
            // Reads the stored custom hostname directly from the default SharedPreferences; null
            // when it was never set.
            otherPreference.setSummary(preferences.getString(getString(R.string.preference_key_app_developer_api_server_other_hostname), null));
            preference.setSummary(preference.getValue());
        } else {
            // Any unrecognized stored value is treated as production for the summaries.
            otherPreference.setEnabled(false);
            otherPreference.setSummary(Configuration.ApiServer.production().getValue());
            preference.setSummary(preference.getValue());
        }

        // The lambda needs an effectively final copy, because productionValue may have been
        // reassigned above.
        String finalProductionValue = productionValue;
        preference.setOnPreferenceChangeListener((clickedPreference, value) ->
                onServerChangeRequested(preference, defaultValue, otherPreference, apiServer,
                        finalProductionValue, approvalValue, developmentValue, otherValue, clickedPreference, value));
    }

    public final boolean onServerChangeRequested(ListPreference preference, String defaultValue, EditTextPreference otherPreference,
                                                 Configuration.ApiServer apiServer, String productionValue, String approvalValue, String developmentValue,
                                                 String otherValue, Preference clickedPreference, Object value) {

        // The change is decided asynchronously in onApiServerChanged, after the auto-login check
        // completes; this listener cannot wait for it.
        new OAX(getContext()).communityX().user().canAutoLogin().async(canAutoLogin ->
                onApiServerChanged(preference, value, defaultValue, otherPreference, apiServer,
                        productionValue, approvalValue, developmentValue, otherValue, canAutoLogin));

        // Returning false to ensure the summary is not automatically updated.
        return false;
    }

    /**
     * Persists and displays a requested server change, unless a possible auto-login blocks it
     * while the dms flag is off. A non-null canAutoLogin means a stored login exists. After a
     * successful change it starts a logout so the session is not kept across servers.
     */
    public final void onApiServerChanged(ListPreference preference, Object value, String defaultValue, EditTextPreference otherPreference,
                                         Configuration.ApiServer apiServer, String productionValue, String approvalValue, String developmentValue,
                                         String otherValue, Unit canAutoLogin) {

        // With the dms flag off, a non-null auto-login result refuses the change, so the user must
        // sign out first. With the flag on, the change goes ahead and the logout below runs
        // instead.
        if (!getResources().getBoolean(R.bool.dms__enabled) && (canAutoLogin != null)) {
            Toast.makeText(getContext(),
                    "Error: you must logout from your user-account before changing the server",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The listener returned false, so the framework did not store the value; setValue persists
        // it here.
        preference.setValue(value.toString());

        // value is the selected entry string, so equals against the resource strings picks the
        // branch, matching the checks in bindApiServerPreference.
        if (value.equals(defaultValue)) {
            otherPreference.setEnabled(false);
            otherPreference.setSummary(apiServer.getValue());
            preference.setSummary(
                    value.toString()
                            .concat(" (")
                            .concat(productionValue)
                            .concat(")")
            );
        } else if (value.equals(approvalValue)) {
            otherPreference.setEnabled(false);
            otherPreference.setSummary(Configuration.ApiServer.approval().getValue());
            preference.setSummary(value.toString());
        } else if (value.equals(developmentValue)) {
            otherPreference.setEnabled(false);
            otherPreference.setSummary(Configuration.ApiServer.development().getValue());
            preference.setSummary(value.toString());
        } else if (value.equals(otherValue)) {
            // Unlike the initial binding, choosing the custom entry here enables the hostname
            // field whether or not developer mode is on.
            otherPreference.setEnabled(true);
            otherPreference.setSummary(otherPreference.getText());
            preference.setSummary(value.toString());
        } else {
            otherPreference.setEnabled(false);
            otherPreference.setSummary(Configuration.ApiServer.production().getValue());
            preference.setSummary(value.toString());
        }

        // The toast appears for every accepted change; the new server is not applied to the
        // running configuration here.
        Toast.makeText(getContext(),
                "Api-Server changed: You should force-restart the application",
                Toast.LENGTH_LONG).show();

        // When a stored login exists, the loading state is shown and a headless LogoutFragment is
        // added. onChanged keeps loading while its tag is present.
        if (canAutoLogin != null) {
            showLoading(true);

            getChildFragmentManager().beginTransaction()
                    .add(LogoutFragment.newInstance(), "logout_fragment")
                    .commit();
        }
    }

    public final void bindTokenPreference(EditTextPreference preference) {
        // The lambda form keeps onTokenChanged's signature independent of the listener interface.
        preference.setOnPreferenceChangeListener((changingPreference, value) ->
                onTokenChanged(changingPreference, value));
    }

    /**
     * Rejects non-string values and shows a toast. Otherwise it returns true so the token text is
     * stored, and starts an async chain: auto-login check, logout if needed, token validation,
     * login preparation, then a result toast.
     */
    public final boolean onTokenChanged(Preference preference, Object value) {

        if (!(value instanceof String)) {
            Toast.makeText(getContext(),
                    "Error: invalid token type (not a string)",
                    Toast.LENGTH_LONG).show();

            return false;
        }

        String token = (String) value;
        // One OAX instance is created here and passed through the whole chain, so every step uses
        // the same client.
        final OAX oax = new OAX(requireContext());
        oax.communityX().user().canAutoLogin().async(canAutoLogin ->
                onCanAutoLoginResult(oax, token, canAutoLogin));

        return true;
    }

    public final void bindFirebaseToken(EditTextPreference tokenPreference) {
        // The token arrives through a callback, so the field may show its XML default until the
        // fetch completes.
        FirebaseTokenProvider.Companion.getInstance(requireContext()).fetchToken((token) ->
                applyTokenPreference(tokenPreference, token));
    }

    /**
     * A real logout is requested when an active session exists, when the view model already holds
     * a user, or when auto-login is possible. Otherwise an already-resolved request yielding
     * Unit.INSTANCE keeps the chain uniform, so validateTokenAfterLogout always runs next.
     */
    public final void onCanAutoLoginResult(OAX oax, String token, Unit canAutoLogin) {
        BaseRequest<Unit> logoutUserRequest;
        Session activeSession = oax.communityX().user().getActiveSession();

        if (activeSession != null) {
            logoutUserRequest =
                    RepositoryManager.instance(requireContext()).logoutUser();

        } else {
            // viewModel is null before onCreate, and the LiveData value is null until a user has
            // been loaded.
            if ((viewModel != null && viewModel.getUser().getValue() != null) || canAutoLogin != null) {
                logoutUserRequest =
                        RepositoryManager.instance(requireContext()).logoutUser();

            } else {
                logoutUserRequest =
                        RequestFactory.createResultRequest(Unit.INSTANCE);
            }
        }

        // The logout result is forwarded, and a null result stops the chain in the next step.
        logoutUserRequest.async(unit -> validateTokenAfterLogout(oax, token, unit));
    }

    public final void validateTokenAfterLogout(OAX oax, String token, Unit unit) {

        // A null Unit is how a failed logout is reported, so the token is not validated after a
        // failed logout.
        if (unit == null) {
            Toast.makeText(getContext(),
                    "Error: logging out from the current user-account failed...",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The entered token is validated with a fixed user name string, and the resulting session,
        // possibly null, is handed to loginWithSession.
        oax.communityX().user().validateToken("ChuckNorris", token)
                .async(session -> loginWithSession(oax, session));
    }

    public final void loginWithSession(OAX oax, Session session) {
        // The session goes straight into prepareLogin with the flag false, and the outcome is
        // reported by onLoginResult.
        oax.communityX().user().prepareLogin(session, false)
                .async(this::onLoginResult);
    }

    public final void onLoginResult(Session loggedInSession) {
        // A non-null session means the login succeeded. The toast names its user id, and a
        // community sync is requested so local data follows the new account.
        if (loggedInSession != null) {
            Toast.makeText(getContext(),
                    "Success. Chuck Norris hijacked " + loggedInSession.getUserId(),
                    Toast.LENGTH_LONG).show();
            RepositoryManager.instance(requireContext()).requestCommunitySync();
            return;
        }

        Toast.makeText(getContext(),
                "That didn't work. Even Chuck Norris can't hijack the session with such a token",
                Toast.LENGTH_LONG).show();
    }

    public final void bindHelpMeChuck(EditTextPreference preference) {
        preference.setOnPreferenceChangeListener((changingPreference, value) ->
                onDeveloperCommand(changingPreference, value));
    }

    /**
     * Matches the entered text exactly against two command strings; any other text does nothing
     * beyond the toast. It always returns false, so the text is never stored and the field does
     * not keep the command.
     */
    public final boolean onDeveloperCommand(Preference preference, Object value) {

        if (value instanceof String) {

            switch ((String) value) {
                case "#Chuck#Crash":
                    // Crashes the app on purpose through DebugCrasher.
                    DebugCrasher.crash();
                    break;
                case "#Chuck#DumpSession":
                    OAX oax = new OAX(requireContext());
                    // Runs an auto-login and copies the resulting session, or a placeholder text,
                    // to the clipboard.
                    oax.communityX().user().autoLogin().async(this::copySessionToClipboard);
                    break;
            }
        }

        Toast.makeText(getContext(),
                "Chuck Norris knows what happened",
                Toast.LENGTH_SHORT).show();

        return false;
    }

    /**
     * Copies the session fields as newline-separated key=value lines in a fixed order: token,
     * username, user id, account id, last authentication time. A null session copies a placeholder
     * text instead.
     */
    public final void copySessionToClipboard(Session session) {

        ClipboardManager clipboard = (ClipboardManager)
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip;

        if (session != null) {
            clip = ClipData.newPlainText("Copied Text",
                    "token=" + session.getToken()
                            + "\n"
                            + "username=" + session.getUsername()
                            + "\n"
                            + "userId=" + session.getUserId()
                            + "\n"
                            + "accountId=" + session.getAccountId()
                            + "\n"
                            + "lastLogin=" + session.getLastAuthenticationAt());
        } else {
            clip = ClipData.newPlainText("Copied Text", "No valid session");
        }

        // getSystemService can return null, so the clip is set only when a clipboard service
        // exists.
        if (clipboard != null && clip != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    public final void bindPushToken(EditTextPreference tokenPreference) {
        // Fills the field asynchronously once the push provider returns a token, or the
        // placeholder when it returns null.
        PushTokenProvider.Companion.getInstance(requireContext()).fetchToken((token) ->
                setTokenPreference(tokenPreference, token));
    }

    /**
     * Maps the stored navigation-server value to three display states. Custom shows the stored
     * hostname, the named alternative shows its own value, and anything else, including the
     * default entry, is shown as default. getValue must be non-null.
     */
    public final void bindNavigationServerPreference(ListPreference preference, EditTextPreference otherPreference) {

        String defaultValue = getString(R.string.preference_value_app_developer_navigation_server_default);
        String essemValue = getString(R.string.preference_value_app_developer_navigation_server_essem);
        String customValue = getString(R.string.preference_value_app_developer_navigation_server_custom);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        if (preference.getValue().equals(customValue)) {
            otherPreference.setSummary(preferences.getString(getString(R.string.preference_key_app_developer_navigation_server_other_hostname), null));
            preference.setSummary(preference.getValue());

        } else if (preference.getValue().equals(essemValue)) {
            otherPreference.setSummary(essemValue);
            preference.setSummary(preference.getValue());

        } else {
            otherPreference.setSummary(defaultValue);
            preference.setSummary(defaultValue);
        }

        // The listener always returns false and stores the value itself, like the API-server
        // binding.
        preference.setOnPreferenceChangeListener((clickedPreference, value) ->
                onNavigationServerChanged(preference, customValue, otherPreference, essemValue,
                        defaultValue, clickedPreference, value));
    }

    /**
     * Static because it only touches the preferences it receives. It persists the value itself and
     * recomputes both summaries, and returns false so the framework neither stores the value again
     * nor overwrites the summary.
     */
    public static boolean onNavigationServerChanged(ListPreference preference,
                                                    String customValue, EditTextPreference otherPreference,
                                                    String essemValue, String defaultValue,
                                                    Preference clickedPreference, Object value) {

        preference.setValue(value.toString());

        // value is the selected entry string; a value matching neither known entry falls to the
        // default display.
        if (value.equals(customValue)) {
            otherPreference.setSummary(otherPreference.getText());
            preference.setSummary(value.toString());

        } else if (value.equals(essemValue)) {
            otherPreference.setSummary(otherPreference.getText());
            preference.setSummary(essemValue);

        } else {
            otherPreference.setSummary(defaultValue);
            preference.setSummary(defaultValue);
        }

        // Returning false to ensure the summary is not automatically updated.
        return false;
    }

    /**
     * Same pattern as the navigation binding, but comparisons ignore case and the hostname field
     * is editable only for the custom entry. An unknown or production value shows production in
     * both summaries.
     */
    public final void bindMapServerPreference(ListPreference preference, EditTextPreference otherPreference) {
        String productionValue = getString(R.string.preference_value_app_developer_map_server_production);
        String developmentValue = getString(R.string.preference_value_app_developer_map_server_development);
        String otherValue = getString(R.string.preference_value_app_developer_map_server_other);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // The custom entry shows the hostname stored under its own key, read directly from the
        // default SharedPreferences.
        if (preference.getValue().equalsIgnoreCase(otherValue)) {
            otherPreference.setEnabled(true);
            otherPreference.setSummary(preferences.getString(getString(R.string.preference_key_app_developer_map_server_other_hostname), null));
            preference.setSummary(preference.getValue());
        } else if (preference.getValue().equalsIgnoreCase(developmentValue)) {
            otherPreference.setEnabled(false);
            otherPreference.setSummary(developmentValue);
            preference.setSummary(developmentValue);
        } else {
            otherPreference.setEnabled(false);
            otherPreference.setSummary(productionValue);
            preference.setSummary(productionValue);
        }

        preference.setOnPreferenceChangeListener((clickedPreference, value) ->
                onMapServerChanged(preference, otherValue, otherPreference,
                        developmentValue, productionValue, clickedPreference, value));
    }

    /**
     * Persists the value itself, sets the hostname field's enabled state and both summaries, and
     * returns false so the framework does not store or display the value again.
     */
    public static boolean onMapServerChanged(ListPreference preference,
                                             String otherValue, EditTextPreference otherPreference,
                                             String developmentValue, String productionValue,
                                             Preference clickedPreference, Object value) {

        preference.setValue(value.toString());

        // Comparison ignores case, so a value differing only in letter case from the custom entry
        // still enables the field.
        if (value.toString().equalsIgnoreCase(otherValue)) {
            otherPreference.setEnabled(true);
            otherPreference.setSummary(otherPreference.getText());
            preference.setSummary(value.toString());
        } else if (value.toString().equalsIgnoreCase(developmentValue)) {
            otherPreference.setEnabled(false);
            otherPreference.setSummary(developmentValue);
            preference.setSummary(developmentValue);
        } else {
            otherPreference.setEnabled(false);
            otherPreference.setSummary(productionValue);
            preference.setSummary(productionValue);
        }

        // Returning false to ensure the summary is not automatically updated.
        return false;
    }

    //
    // Preference Listeners

    public final void onSignInClicked(View view) {
        // The login screen is opened through the host fragment; without a host the click does
        // nothing.
        SettingsHostFragment hostFragment = (SettingsHostFragment) getCallbackFragment();
        if (hostFragment != null) {
            FragmentUtils.openLoginScreen(hostFragment, false, LoginSource.COMMUNITY);
        }
    }

    public final boolean onLanguageRegionClicked(Preference preference) {
        // Opens the language and region module through the host callbacks; see openFragment.
        LanguageRegionFragment fragment = LanguageRegionFragment.newInstance();

        openFragment(fragment);
        return true;
    }

    public final boolean onMembershipClicked(@NonNull Preference preference) {
        MembershipModuleFragment membershipModuleFragment = MembershipModuleFragment.newInstance();

        // Returns false where the other navigation handlers return true; the module is opened
        // either way.
        openFragment(membershipModuleFragment);
        return false;
    }

    public final boolean onAccountLanguageClicked(@NonNull Preference preference) {
        // The signed-in account entry opens the same language and region module as the app entry.
        LanguageRegionFragment languageRegionFragment = LanguageRegionFragment.newInstance();

        openFragment(languageRegionFragment);
        return true;
    }

    public final boolean onNotificationsClicked(@NonNull Preference preference) {
        UserPreferenceFragment notificationsPreferenceFragment = UserPreferenceFragment.newInstance();

        // Despite the variable name, this opens UserPreferenceFragment through the host.
        openFragment(notificationsPreferenceFragment);
        return true;
    }

    public final boolean onPrivacyClicked(@NonNull Preference preference) {
        PrivacyFragment privacyFragment = PrivacyFragment.newInstance();

        openFragment(privacyFragment);
        return true;
    }

    public final boolean onBuddyBeaconClicked(@NonNull Preference preference) {
        // The module is created through its create factory, not newInstance.
        UserPreferenceModuleFragment buddyBeaconFragment = UserPreferenceModuleFragment.create();

        openFragment(buddyBeaconFragment);
        return true;
    }

    public final boolean onConnectedAccountsClicked(@NonNull Preference preference) {
        ConnectedAccountsModuleFragment fragment = ConnectedAccountsModuleFragment.newInstance();

        openFragment(fragment);
        return true;
    }

    public final void onDeleteAccountClicked(View view) {
        // Only shows the confirmation; the "delete_profile" tag identifies this dialog to the host
        // that shows it.
        showDialog(AlertDialogFragment.builder()
                .setMessage(getResources().getString(R.string.alert_delete_account))
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.no))
                .build(), "delete_profile");
    }

    public final void onSignOutClicked(View view) {
        // Shows the sign-out confirmation tagged "logout_dialog"; this method does not sign out.
        showDialog(AlertDialogFragment.builder()
                .setMessage(getResources().getString(R.string.alert_signout))
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.no))
                .build(), "logout_dialog");
    }

    /**
     * Dialogs are shown by the host fragment; without a host the call is silently dropped.
     */
    private void showDialog(BaseDialogFragment dialogFragment, String tag) {
        SettingsHostFragment hostFragment = (SettingsHostFragment) getCallbackFragment();
        if (hostFragment != null) {
            hostFragment.showDialog(dialogFragment, tag);
        }
    }

    /**
     * Sends the cancel extra to the same service that onClearOfflineContent starts. It is wired as
     * the snackbar's action.
     */
    public final void cancelOfflineClear(View view) {
        final Intent clearServiceIntent = new Intent(requireContext(), ClearOfflineDatabaseService.class);
        clearServiceIntent.putExtra("action_cancel", true);
        requireActivity().startService(clearServiceIntent);
    }

    // region Account

    public final void openFragment(BaseModuleFragment fragment) {
        // Modules open through the host's callbacks with a null second argument; without a host
        // nothing opens.
        BaseFragment.Callbacks callbacks = getFragmentCallback();
        if (callbacks != null) {
            callbacks.openModule(fragment, null);
        }
    }

    // endregion Account

    // region App Options

    public final boolean onSaveImagesChanged(Preference preference, Object newValue) {
        // Update the hint after the new value has been stored.
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper defers the refresh until this listener has returned true and
        // the switch state is stored. Calling it directly would compute the hint from the old
        // state.
        handler.post(this::updateSaveImagesHint);

        return true;
    }

    public final boolean onMobileDataSyncChanged(Preference preference, Object newValue) {
        // The new value is copied into RepositoryManager as well as being stored by the switch
        // itself.
        boolean syncOverMobileDataEnabled = (Boolean) newValue;

        RepositoryManager.instance(getContext()).set(
                RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA,
                syncOverMobileDataEnabled);

        return true;
    }

    public final boolean onResetDialogs(Preference preference) {
        // All four reset helpers need the application context, so a detached fragment does nothing
        // and returns false.
        if (this.getActivity() == null || this.getActivity().getApplicationContext() == null) {
            return false;
        }

        // Resets onboarding, tips, coach marks and dialog flags in that order, then confirms with
        // a single toast.
        new OnboardingReset(this.getActivity().getApplicationContext()).reset();
        new TipsReset(this.getActivity().getApplicationContext()).reset();
        new CoachMarksReset(this.getActivity().getApplicationContext()).reset();
        new DialogFlagsReset(this.getActivity().getApplicationContext()).reset();
        Toast.makeText(this.getContext(), R.string.settings_dialogs_toast, Toast.LENGTH_SHORT).show();
        return false;
    }

    public final boolean confirmResync(Preference preference) {
        // Requires an attached activity even though only the dialog is shown.
        if (this.getActivity() == null || this.getActivity().getApplicationContext() == null) {
            return false;
        }

        showDialog(AlertDialogFragment.builder()
                .setCancelable(true)
                .setTitle(getString(R.string.reset))
                .setMessage(getString(R.string.dialog_resync))
                .setPositiveButton(getString(R.string.ok))
                .setNegativeButton(getString(R.string.cancel))
                .build(), "reset_sync");
        return false;
    }

    public final boolean onClearOfflineContent(Preference preference) {
        // Starts the clearing service without extras; the cancel path sends the same intent with
        // action_cancel set.
        Intent clearOfflineContentServiceIntent = new Intent(requireActivity(), ClearOfflineDatabaseService.class);
        requireActivity().startService(clearOfflineContentServiceIntent);
        return false;
    }

    public final boolean onSyncLogToggled(Preference preference, Object newValue) {
        // The cast assumes the switch always passes a Boolean, and its value is mirrored into
        // RepositoryManager's sync-log setting.
        boolean enabled = (Boolean) newValue;

        RepositoryManager.instance(getContext()).set(
                RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE,
                enabled);

        return true;
    }

    /**
     * Collects sync log files from RepositoryManager's logger, either from each FileLogger in a
     * stack or from a single FileLogger. It then shares them: none shows a toast, one file is
     * shared alone, and several are shared together. A null intent returns false without starting
     * anything.
     */
    public final boolean onShareSyncLog(Preference preference) {

        List<File> logFiles = new ArrayList<>();

        Logger syncLogger = RepositoryManager.instance(getContext()).getSyncLogger();
        if (syncLogger instanceof StackedLogger) {
            final StackedLogger stackedLogger = (StackedLogger) syncLogger;
            final List<Logger> loggers = stackedLogger.getLoggers();
            for (final Logger l : loggers) {
                if (l instanceof FileLogger) {
                    final FileLogger fileLogger = (FileLogger) l;
                    final File logFile =
                            FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());

                    // getLogFile may return null for a name with no file, and such loggers are
                    // skipped.
                    if (logFile != null) {
                        logFiles.add(logFile);
                    }
                }
            }
        } else if (syncLogger instanceof FileLogger) {
            final FileLogger fileLogger = (FileLogger) syncLogger;
            final File logFile = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());

            if (logFile != null) {
                logFiles.add(logFile);
            }
        }

        if (logFiles.isEmpty()) {
            Toast.makeText(getContext(), "There is no sync log available yet. Please start " +
                    "syncing...", Toast.LENGTH_LONG).show();
            return false;
        }

        // More than one file uses the multi-file share intent; exactly one uses the single-file
        // intent below.
        if (logFiles.size() > 1) {
            final Intent intent = ShareIntents.createMultipleFilesIntent(requireContext(),
                    logFiles, getString(R.string.share));

            if (intent == null) {
                return false;
            }

            startActivity(intent);
        } else {
            final File file = logFiles.get(0);
            // The MIME type is guessed from the file name only and is null for an unknown
            // extension; createFileIntent receives it as it is.
            final String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            final Intent intent = ShareIntents.createFileIntent(requireContext(), file,
                    mimeType, getString(R.string.share));

            if (intent == null) {
                return false;
            }

            startActivity(intent);
        }

        return true;
    }

    /**
     * Like onShareSyncLog but reads the shared configuration's logger and skips confidential
     * loggers. It returns true on every path, so the click always counts as handled.
     */
    public final boolean onShareSupportLog(final Preference preference) {
        final List<File> logFiles = new ArrayList<>();

        final Configuration configuration = OA.getSharedConfiguration();
        if (configuration == null) {
            // Without a shared configuration there are no loggers to read, so the click is
            // consumed silently.
            return true;
        }

        final Logger logger = configuration.getLogger();
        if (logger instanceof StackedLogger) {
            final StackedLogger stackedLogger = (StackedLogger) logger;
            final List<Logger> loggers = stackedLogger.getLoggers();
            for (final Logger l : loggers) {
                if (!l.isConfidentialLogger() && l instanceof FileLogger) {
                    final FileLogger fileLogger = (FileLogger) l;
                    final File logFile =
                            FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());

                    if (logFile != null) {
                        logFiles.add(logFile);
                    }
                }
            }
        }

        if (logFiles.isEmpty()) {
            Toast.makeText(getContext(), "There is no support log available yet. Please try " +
                    "again later...", Toast.LENGTH_LONG).show();
            return true;
        }

        // If the multi-file intent cannot be built, the method falls through and shares only the
        // first file with the option-based intent.
        if (logFiles.size() > 1) {
            final Intent intent = ShareIntents.createMultipleFilesIntent(requireContext(),
                    logFiles, getString(R.string.share));

            if (intent != null) {
                startActivity(intent);
                return true;
            }
        }

        final File file = logFiles.get(0);
        final String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        final Intent intent = ShareIntents.createFileIntentWithOptions(
                requireContext(), file, mimeType, getString(R.string.share),
                null, Boolean.TRUE);

        if (intent == null) {
            Toast.makeText(getContext(), "Sharing the log failed.", Toast.LENGTH_LONG).show();
            return true;
        }

        startActivity(intent);
        return true;
    }

    public final boolean onExportGpsCsv(Preference preference) {
        // CSV tracks are looked for in a "tracks" folder under the app's external files directory;
        // clearGpsTracks empties the same folder.
        final File filesDir = requireContext().getExternalFilesDir(null);
        final File tracksDirectory = new File(filesDir, "tracks");

        if (!tracksDirectory.exists()) {
            Toast.makeText(getContext(), "No track csv files found.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The filter keeps entries whose name ends in ".csv"; see isCsvFile.
        final File[] logs = tracksDirectory.listFiles((f, name) -> {
            return isCsvFile(f, name);
        });

        // listFiles returns null on an I/O error or when the path is not a directory.
        if (logs == null) {
            return false;
        }

        final ArrayList<String> logNames = new ArrayList<>();
        for (File entry : logs) {
            logNames.add(entry.getName());
        }

        if (logNames.size() > 0) {
            final boolean[] items = new boolean[logNames.size()];
            Arrays.fill(items, false);

            // Lists every CSV name, all unchecked, in a multi-choice dialog tagged
            // "gps_recording_entries"; the export itself is not done in this method.
            showDialog(
                    AlertDialogFragment.builder()
                            .setCancelable(true)
                            .setTitle("CSV files")
                            .setMultiChoiceItems(logNames, items)
                            .setMessage("Recorded CSV Log files")
                            .setPositiveButton(getString(R.string.export_pois))
                            .build(), "gps_recording_entries"
            );

            return true;
        }

        Toast.makeText(getContext(), "No track csv files found.", Toast.LENGTH_SHORT).show();
        return false;
    }

    public final boolean onOfflineContentClicked(Preference preference) {
        OfflineModuleFragment contentFragment = OfflineModuleFragment.newInstance(requireContext(), OfflineTypes.ContentType.OOI);
        openFragment(contentFragment);
        return true;
    }

    public final boolean onOfflineMapsClicked(Preference preference) {
        OfflineModuleFragment mapsFragment = OfflineModuleFragment.newInstance(requireContext(), OfflineTypes.ContentType.MAP);
        openFragment(mapsFragment);
        return true;
    }

    /**
     * Builds one "description: value" line per device statistic and joins them with newlines,
     * omitting the newline after the last entry. The last key is found by position in the key set
     * and compared by ordinal, so with three statistics there are exactly two newlines.
     */
    public final boolean onShowDeviceStatistics(Preference preference) {
        StringBuilder sb = new StringBuilder();
        Map<DeviceStatistic, String> map = DeviceStatistic.getAllStatistics(getContext());

        DeviceStatistic lastKey = (DeviceStatistic) map.keySet().toArray()[map.keySet().toArray().length - 1];

        for (Map.Entry<DeviceStatistic, String> entry : map.entrySet()) {
            sb.append(entry.getKey().getDescription());
            sb.append(": ");
            sb.append(entry.getValue());

            if (lastKey.ordinal() != entry.getKey().ordinal()) {
                sb.append("\n");
            }
        }

        // The negative button is labeled copy-to-clipboard; what it does is decided where the
        // dialog result is handled, not here.
        showDialog(AlertDialogFragment.builder()
                .setCancelable(true)
                .setTitle("Device statistics")
                .setMessage(sb.toString())
                .setPositiveButton(getString(R.string.ok))
                .setNegativeButton(getString(R.string.action_copy_to_clipboard))
                .build(), "device_statistics");

        return true;
    }

    // endregion App Options

    // region Developer Modus

    public static boolean onWriteLogToggled(final ListPreference logPrioPreference,
                                            final Preference sendLogPref,
                                            @SuppressWarnings("UnusedParameters") final Preference preference,
                                            final Object newValue) {
        // Only enables or disables the level and send entries; it returns true so the checkbox
        // stores the new value.
        boolean isLoggingEnabled = (Boolean) newValue;

        if (logPrioPreference != null) {
            logPrioPreference.setEnabled(isLoggingEnabled);
        }

        if (sendLogPref != null) {
            sendLogPref.setEnabled(isLoggingEnabled);
        }

        return true;
    }

    public final boolean onShareWriteLog(final Preference preference) {
        // A null folder means no logs exist yet, shown as a toast instead of an empty share.
        final File logFolder = FileLogger.getLogFolder(getContext());

        if (logFolder == null) {
            Toast.makeText(getContext(), "There is no log available yet which can be shared.",
                    Toast.LENGTH_LONG).show();
            return false;
        }

        // Only files whose names map to text/plain are shared, for example names ending in ".txt".
        // When none match, nothing is shared but true is still returned.
        final File[] logFiles = logFolder.listFiles(file -> isTextFileForShare(file));

        if (logFiles.length > 1) {
            final Intent intent = ShareIntents.createMultipleFilesIntent(requireContext(),
                    Arrays.asList(logFiles), getString(R.string.share));

            if (intent == null) {
                return false;
            }

            startActivity(intent);
        } else if (logFiles.length == 1) {
            final String mimeType = URLConnection.guessContentTypeFromName(logFiles[0].getName());
            final Intent intent = ShareIntents.createFileIntent(requireContext(), logFiles[0],
                    mimeType, getString(R.string.share));

            if (intent == null) {
                return false;
            }

            startActivity(intent);
        }

        return true;
    }

    /**
     * Judges by file name only, through URLConnection's extension table; the file's content is not
     * read.
     */
    public static boolean isTextFileForShare(final File file) {
        return ("text/plain".equals(URLConnection.guessContentTypeFromName(file.getName())));
    }

    /**
     * Deletes every text/plain file in the log folder, then tries to delete the folder itself. The
     * folder deletion fails while other files remain, and then no toast appears, though the click
     * still returns true.
     */
    public final boolean onDeleteLogs(final Preference preference) {
        boolean isHandled = false;

        final File logFolder = FileLogger.getLogFolder(requireContext());
        if (logFolder != null) {
            final File[] logFiles = logFolder.listFiles(file -> isTextFileForDelete(file));

            if (logFiles != null) {
                for (final File f : logFiles) {
                    f.delete();
                }
                boolean isDeleted = logFolder.delete();
                isHandled = true;

                if (isDeleted) {
                    Toast.makeText(getContext(), "Logfiles deleted successfully.", Toast.LENGTH_LONG).show();
                }
            }
        }

        return isHandled;
    }

    /**
     * Same name-based check as isTextFileForShare, kept separate for the delete filter.
     */
    public static boolean isTextFileForDelete(final File file) {
        return ("text/plain".equals(URLConnection.guessContentTypeFromName(file.getName())));
    }

    /**
     * Only the name's suffix counts, and case matters: "a.CSV" is not matched.
     */
    public static boolean isCsvFile(final File file, final String name) {
        return name.endsWith(".csv");
    }

    public final boolean onMakeTrackLonger(final Preference preference) {
        // The callback runs with the tracking service and extends the track; it returns null as
        // the Kotlin Unit result.
        TrackStatsHelper.Companion.extendLastTrack(requireContext(), ixvaVioService -> {
            ixvaVioService.extendTrack();
            return null;
        });

        return true;
    }

    /**
     * Applies the new cache path through FileSource asynchronously and returns true, so the chosen
     * value is stored at once. If the move fails later, the callback resets the list to the path
     * FileSource still reports.
     */
    public final boolean onOfflineDirectoryChanged(final ListPreference listPreference,
                                                   @SuppressWarnings("UnusedParameters") final Preference preference,
                                                   final Object newValue) {

        FileSource.setResourcesCachePath(newValue.toString(), new FileSource.ResourcesCachePathChangeCallback() {
            @Override
            public void onSuccess(String absolutePath) {
            }

            @Override
            public void onError(String message) {
                // The error may arrive after the fragment is detached; without a context nothing
                // is shown or reset.
                final Context context = getContext();
                if (context == null) {
                    return;
                }

                AppSettings appSettings = OAApplication.getAppSettings(context);
                // Display the error message only if developer mode is enabled
                boolean isDeveloperModeEnabled = (appSettings != null) && appSettings.isDeveloperModeEnabled();
                if (isDeveloperModeEnabled) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
                // On error, reset the preference entry to the current cache path.
                listPreference.setValue(FileSource.getResourcesCachePath(context));
            }
        });
        return true;
    }

    /**
     * Opens an in-app web view on the configured API server's server-info page, titled with the
     * button's title or "Server Info". Without a shared configuration it shows a toast instead.
     */
    public final boolean onApiServerInfo(ButtonPreference apiInfoPreference, Preference preference) {

        String title = apiInfoPreference.getTitle() != null ?
                apiInfoPreference.getTitle().toString() : "Server Info";

        if (OA.getSharedConfiguration() != null) {

            openFragment(WebViewModuleFragment.newInstance(
                    "https://" + OA.getSharedConfiguration().getApiServer().getValue()
                            + "/api/showServerInfo",
                    title
            ));

        } else {

            Toast.makeText(requireContext(), "Could not determine Shared Configuration",
                    Toast.LENGTH_LONG).show();
        }

        return true;
    }

    // endregion Developer Modus

    // region App - Permissions

    public final boolean onPermissionsClicked(Preference preference) {
        // Builds an intent for the system app-details screen. The package URI needs the activity,
        // so nothing happens while the fragment is detached.
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            appSettingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            requireContext().startActivity(appSettingsIntent);
        }

        return false;
    }

    // endregion App - Permissions

    // region App - Info

    public final boolean onVersionInfoClicked(final Preference preference) {
        // The dialog shows the detailed version text, with a copy-to-clipboard negative button
        // handled wherever the dialog result goes.
        final AlertDialogFragment.Builder builder = AlertDialogFragment.builder()
                .setCancelable(true)
                .setTitle(getString(R.string.version_info))
                .setMessage(VersionInfo.getVersionDetails(requireContext()))
                .setPositiveButton(getString(R.string.ok))
                .setNegativeButton(getString(R.string.action_copy_to_clipboard));

        showDialog(builder.build(), "version_info_dialog_fragment");

        return true;
    }

    // endregion App - Info

    public final void showCacheSnackbar(boolean isVisible) {
        // Showing does nothing when a snackbar is already shown or queued, so repeated start
        // events create only one. Hiding always clears the field, so the next show builds a new
        // snackbar.
        if (isVisible) {
            View view = getView();

            if (snackbar == null || !snackbar.isShownOrQueued()) {
                // Without a view there is nothing to anchor the snackbar to, and the request is
                // dropped.
                if (view != null) {
                    snackbar = ThemeUtils.makeSnackbar(requireContext(), view,
                            getString(R.string.cache_setting_progress),
                            true,
                            0,
                            false);
                    // The Cancel action sends the cancel extra to the clearing service through
                    // cancelOfflineClear.
                    snackbar.setAction(R.string.cancel, this::cancelOfflineClear);
                    snackbar.show();
                }
            }
        } else {
            if (snackbar != null && snackbar.isShownOrQueued()) {
                snackbar.dismiss();
            }
            snackbar = null;
        }

    }

    /**
     * Refreshes the hint entry's summary from the directory ImageStorage reports for the current
     * setting. A null directory clears the summary, and a missing hint entry makes this a no-op.
     */
    public final void updateSaveImagesHint() {
        final String preferenceKey =
                getString(R.string.preference_key_app_general_save_images_to_storage_hint);
        final Preference preference = getPreferenceScreen().findPreference(preferenceKey);

        if (preference != null) {
            final File destinationDir = ImageStorage.getDirectory(this, false);

            if (destinationDir != null) {
                // The hint text is built from the resource string with the destination path
                // inserted.
                preference.setSummary(AlertDialogFactory.createHintBuilder(requireContext(),
                        R.string.settings_save_photo_android_hint)
                        .withPath(destinationDir.getPath())
                        .buildText());
            } else {
                preference.setSummary("");
            }
        }
    }

    /**
     * Builds a new set on each call from resource strings. A screen whose key is in it observes
     * the user and shows the loading state first.
     */
    public final Set<String> getRootScreenKeys() {
        Set<String> keys = new HashSet<>();
        keys.add(getString(R.string.preference_key_root_screen));
        keys.add(getString(R.string.preference_key_account_membership_screen));
        keys.add(getString(R.string.preference_key_account_change_password));
        keys.add(getString(R.string.preference_key_account_notifications));
        keys.add(getString(R.string.preference_key_app_general_screen));
        keys.add(getString(R.string.preference_key_app_options));
        keys.add(getString(R.string.preference_key_app_developer_mode_screen));
        return keys;
    }

    @Override
    public void onDestroy() {
        // Both cleanups run before super.onDestroy, while the context and the preference screen
        // can still be read.
        clearSyncLogFiles();
        clearGpsTracks();

        super.onDestroy();
    }

    /**
     * When writing the sync log to a file is off, this deletes the files of the sync logger's
     * FileLoggers, stacked or single. When it is on, the files are kept.
     */
    public final void clearSyncLogFiles() {
        boolean isWriteSyncLogToFileEnabled = RepositoryManager.instance(requireContext()).get(
                RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE);

        if (!isWriteSyncLogToFileEnabled) {
            Logger syncLogger = RepositoryManager.instance(requireContext()).getSyncLogger();

            if (syncLogger instanceof StackedLogger) {
                final StackedLogger stackedLogger = (StackedLogger) syncLogger;

                final List<Logger> loggers = stackedLogger.getLoggers();

                for (final Logger l : loggers) {
                    if (l instanceof FileLogger) {
                        final FileLogger fileLogger = (FileLogger) l;
                        final File logFile =
                                FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());

                        // The exists check keeps delete from being called on files that were never
                        // written.
                        if (logFile != null && logFile.exists()) {
                            logFile.delete();
                        }
                    }
                }
            } else if (syncLogger instanceof FileLogger) {
                final FileLogger fileLogger = (FileLogger) syncLogger;
                final File logFile =
                        FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());

                if (logFile != null && logFile.exists()) {
                    logFile.delete();
                }
            }
        }
    }

    /**
     * When the GPS-debugging switch exists and is off, every file in the tracks folder is deleted,
     * not only CSV files. On screens without that switch, nothing is removed.
     */
    public final void clearGpsTracks() {
        SwitchPreferenceCompat gpsDebugging =
                findPreference(
                        getString(R.string.preference_key_app_tracking_gps_debugging_enabled));

        if (gpsDebugging != null) {
            boolean isEnabled = gpsDebugging.isChecked();
            if (!isEnabled) {
                final File filesDir = requireContext().getExternalFilesDir(null);
                final File tracksDirectory = new File(filesDir, "tracks");

                if (tracksDirectory.exists()) {
                    // listFiles without a filter returns every entry, and null on an I/O error
                    // ends the cleanup.
                    final File[] logs = tracksDirectory.listFiles();

                    if (logs == null) {
                        return;
                    }

                    for (File file : logs) {
                        file.delete();
                    }
                }
            }
        }
    }

    @Override
    public void onChanged(User user) {
        // The loading state stays on while a LogoutFragment with the "logout_fragment" tag is
        // still attached, and clears once it is gone.
        showLoading(getChildFragmentManager().findFragmentByTag("logout_fragment") != null);

        String keySignIn = getString(R.string.preference_key_account_sign_in);

        PreferenceCategory accountCategory =
                getPreferenceScreen().findPreference(
                        getString(R.string.preference_key_account_category));

        PreferenceCategory appCategory =
                getPreferenceScreen().findPreference(
                        getString(R.string.preference_key_app_category));

        ButtonPreference signOut =
                getPreferenceScreen().findPreference(
                        getString(R.string.preference_key_account_sign_out));

        MultilinePreferenceCategory signInCategory =
                getPreferenceScreen().findPreference(
                        getString(R.string.preference_key_account_sign_in_category));

        // A screen with the account category uses the list layout. A screen with the sign-in
        // category uses the welcome and buttons layout. Any other screen only gets the token
        // rebinding at the end.
        if (accountCategory != null) {

            if (user == null) {

                for (int i = 0; i < accountCategory.getPreferenceCount(); ++i) {
                    Preference preference = accountCategory.getPreference(i);
                    // Signed out, the sign-in entry is the only visible child. Every child must
                    // have a key, or getKey().equals would throw.
                    preference.setVisible(preference.getKey().equals(keySignIn));
                }

                ButtonPreference signIn =
                        accountCategory.findPreference(
                                getString(R.string.preference_key_account_sign_in));
                // The sign-in entry and the app category are expected to exist on this screen; no
                // null check guards them.
                signIn.setVisible(true);
                // Not selectable, so only its button's click listener reacts, not a tap on the
                // whole row.
                signIn.setSelectable(false);
                signIn.setOnClickListener(this::onSignInClicked);

                Preference languageRegionPref = appCategory.findPreference(
                        getString(R.string.preference_key_app_language_region));
                if (languageRegionPref != null) {
                    languageRegionPref.setOnPreferenceClickListener(this::onLanguageRegionClicked);
                }

            } else {

                for (int i = 0; i < accountCategory.getPreferenceCount(); ++i) {
                    Preference preference = accountCategory.getPreference(i);
                    // Signed in, every child except the sign-in entry is shown; entries below then
                    // refine visibility individually.
                    preference.setVisible(!preference.getKey().equals(keySignIn));
                }

                Preference membershipPreference = accountCategory.findPreference(
                        getString(R.string.preference_key_account_membership_screen));
                // Membership visibility follows the feature check, overriding the show-all loop
                // above.
                membershipPreference.setVisible(FeatureChecker.isMembershipEnabled(requireContext()));
                membershipPreference.setOnPreferenceClickListener(this::onMembershipClicked);

                Preference languageRegionPref = accountCategory.findPreference(
                        getString(R.string.preference_key_account_language_region));
                if (languageRegionPref != null) {
                    languageRegionPref.setOnPreferenceClickListener(this::onAccountLanguageClicked);
                }

                Preference languageRegionPrefAppSettings = appCategory.findPreference(
                        getString(R.string.preference_key_app_language_region));
                // The app-level language entry is hidden while signed in, because the account
                // category offers its own.
                languageRegionPrefAppSettings.setVisible(false);

                Preference notificationsPref = accountCategory.findPreference(
                        getString(R.string.preference_key_account_notifications));
                notificationsPref.setOnPreferenceClickListener(this::onNotificationsClicked);

                Preference privacyPref = accountCategory.findPreference(
                        getString(R.string.preference_key_app_privacy_screen));
                privacyPref.setOnPreferenceClickListener(this::onPrivacyClicked);

                Preference buddyBeaconPref = accountCategory.findPreference(
                        getString(R.string.preference_key_app_buddybeacon_screen));
                if (buddyBeaconPref != null) {
                    buddyBeaconPref.setOnPreferenceClickListener(this::onBuddyBeaconClicked);
                }

                Preference connectedAccountsPref = accountCategory.findPreference(
                        getString(R.string.preference_key_account_connected_accounts));
                if (connectedAccountsPref != null) {
                    // Connected accounts are offered only when the user has at least one; the
                    // click listener is attached only in that case.
                    if (user.getConnectedAccounts().isEmpty()) {
                        connectedAccountsPref.setVisible(false);
                    } else {
                        connectedAccountsPref.setVisible(true);
                        connectedAccountsPref.setOnPreferenceClickListener(
                                this::onConnectedAccountsClicked);
                    }
                }
            }

        } else if (signInCategory != null) {
            // The welcome summary is the greeting line and the email, plus a third line with the
            // backend id when it is non-empty.
            if (user != null) {
                String welcome =
                        getString(R.string.salutation_welcome)
                                + "\n"
                                + user.getContact().getEmail();

                String backendId = Utils.getBackendId(user);
                if (backendId != null && !backendId.isEmpty()) {
                    welcome += "\n" + backendId;
                }

                signInCategory.setSummary(welcome);
            }

            if (signOut != null) {

                if (user != null) {

                    ButtonPreference deleteAccountPreference =
                            findPreference(getString(R.string.preference_key_account_delete));
                    // Account deletion is enabled only when a host with callbacks exists to show
                    // the confirmation.
                    if (deleteAccountPreference != null && getFragmentCallback() != null) {
                        deleteAccountPreference.setEnabled(true);
                        deleteAccountPreference.setOnClickListener(this::onDeleteAccountClicked);
                    }

                    signOut.setEnabled(true);
                    // The sign-out row is not selectable, so only its button runs
                    // onSignOutClicked.
                    signOut.setSelectable(false);
                    signOut.setOnClickListener(this::onSignOutClicked);

                } else {

                    // When signed out with a host present, the host resets its content. Without a
                    // host, both account buttons are disabled instead.
                    if (getFragmentCallback() != null) {
                        getFragmentCallback().resetContent();
                    } else {
                        signOut.setEnabled(false);
                        ButtonPreference deleteAccountPreference =
                                findPreference(getString(R.string.preference_key_account_delete));
                        if (deleteAccountPreference != null) {
                            deleteAccountPreference.setEnabled(false);
                        }
                    }
                }
            }
        }

        // Developer Modus Exceptions
        EditTextPreference debugUserPreference =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_debug_user_token));
        // Rebinding on every user update replaces the listener with an identical one, so repeated
        // calls are harmless.
        if (debugUserPreference != null) {
            bindTokenPreference(debugUserPreference);
        }
    }

    /**
     * Swaps the list and the loading indicator. Before onCreateView both views are null, and the
     * call does nothing.
     */
    public void showLoading(boolean loading) {
        if (contentView == null || loadingView == null) {
            return;
        }

        if (loading) {
            // INVISIBLE rather than GONE keeps the list's layout, so it reappears without
            // shifting.
            contentView.setVisibility(View.INVISIBLE);
            loadingView.setState(LoadingStateView.State.BUSY);
        } else {
            contentView.setVisibility(View.VISIBLE);
            loadingView.setState(LoadingStateView.State.IDLE);
        }
    }
}
