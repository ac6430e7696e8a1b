package resources;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;

/** Looks up optional, per-app resources by name. */
public final class ResourceHelper {
    private ResourceHelper() {
    }

    /** The id of the named resource of this app, or 0 if the app has none. */
    public static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** An android.resource URI that loads the resource, e.g. for image loaders. */
    public static String getResourceUri(Context context, int resId) {
        Resources res = context.getResources();
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + res.getResourcePackageName(resId) + "/"
                + res.getResourceTypeName(resId) + "/" + res.getResourceEntryName(resId);
    }
}
