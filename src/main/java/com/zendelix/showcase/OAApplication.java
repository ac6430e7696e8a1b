package com.zendelix.showcase;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.alpeadriatrail.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncTrigger;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.ArrayList;
import java.util.List;

import app.settings.AppSettings;

/**
 * The application: sets the SDK up and gives access to the app-wide settings. The backend base URL
 * is the SDK's setting "zendelix.api.url" (a system property or the zendelix.properties resource).
 */
public class OAApplication extends Application {

    /** The region the app's offline maps are limited to; a null box means no limit. */
    public interface BoundsProvider {
        @Nullable
        BoundingBox getBoundingBox();
    }

    @Nullable private BoundingBox mRegionBounds;

    /** A change of the developer setting "API server" (or its hostname) reconfigures the SDK. */
    private final SharedPreferences.OnSharedPreferenceChangeListener mApiServerSetting = (preferences, key) -> {
        if (getString(R.string.preference_key_app_developer_api_server).equals(key)
                || getString(R.string.preference_key_app_developer_api_server_other_hostname).equals(key)) configure(OA.getSharedConfiguration().getLogger());
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The SDK's loggers, and the developer log, written while the settings' "Write log" is on.
        List<Logger> loggers = new ArrayList<>(((StackedLogger) Configuration.fromSettings(this).getLogger()).getLoggers());
        FileLogger developerLog = new FileLogger(this, "developer_log.txt", false);
        developerLog.setLogEnabled(AppSettings::isLoggingEnabled);
        loggers.add(developerLog);
        configure(new StackedLogger(loggers));
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mApiServerSetting);
        // The project's region, which recordings and offline maps are limited to.
        new OAX(this).projectX().region().async(bounds -> mRegionBounds = bounds);
    }

    /** The SDK's configuration from its settings, on the server the developer setting "API server" picks. */
    private void configure(Logger logger) {
        Configuration settings = Configuration.fromSettings(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String server = preferences.getString(getString(R.string.preference_key_app_developer_api_server), "");
        Configuration.ApiServer apiServer = settings.getApiServer();
        if (server.equals(getString(R.string.preference_value_app_developer_api_server_production))) apiServer = Configuration.ApiServer.production();
        else if (server.equals(getString(R.string.preference_value_app_developer_api_server_approval))) apiServer = Configuration.ApiServer.approval();
        else if (server.equals(getString(R.string.preference_value_app_developer_api_server_development))) apiServer = Configuration.ApiServer.development();
        else if (server.equals(getString(R.string.preference_value_app_developer_api_server_other))) {
            Configuration.ApiServer other = Configuration.ApiServer.other(
                    preferences.getString(getString(R.string.preference_key_app_developer_api_server_other_hostname), ""));
            if (other != null) apiServer = other;
        }
        OA.setSharedConfiguration(new Configuration(apiServer, settings.getProjectId(), logger));
    }

    /**
     * Fetches the signed-in user's profile (none when signed out; the app settings hear of the
     * stored profile and then carry the new user) and asks the SDK to sync the user's content.
     */
    public static void refreshUser(Context context) {
        RepositoryManager repositories = RepositoryManager.instance(context.getApplicationContext());
        repositories.getUserProfile().refresh().async(null);
        repositories.requestCommunitySync(SyncTrigger.USER);
    }

    @Nullable
    public static AppSettings appSettings(@Nullable Context context) {
        return context != null ? AppSettings.getInstance((Application) context.getApplicationContext()) : null;
    }

    @Nullable
    public static AppSettings getSettings(@Nullable Context context) { return appSettings(context); }

    @Nullable
    public static AppSettings getAppSettings(@Nullable Context context) { return appSettings(context); }

    @Nullable
    public static BoundsProvider boundsProvider(@Nullable Context context) {
        if (context == null || !(context.getApplicationContext() instanceof OAApplication)) return null;
        OAApplication app = (OAApplication) context.getApplicationContext();
        return () -> app.mRegionBounds;
    }
}
