package com.zendelix.showcase;

import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncTrigger;
import com.zendelix.sdk.objects.BoundingBox;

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

    @Override
    public void onCreate() {
        super.onCreate();
        OA.setSharedConfiguration(Configuration.fromSettings(this));
        // The project's region, which recordings and offline maps are limited to.
        new OAX(this).projectX().region().async(bounds -> mRegionBounds = bounds);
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
