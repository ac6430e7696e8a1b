package resource;

import android.content.Context;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The id of an optional, per-app resource by name and type, or 0 if the app has none. */
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
