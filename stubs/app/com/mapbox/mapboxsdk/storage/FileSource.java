/*
 * STAND-IN: replaces MapLibre's FileSource, the native map renderer's file source, which cannot be
 * loaded here. It keeps the resources cache path it is given when that folder can be written,
 * answers the callback from that, and answers the kept path (or the app's files folder).
 */
package com.mapbox.mapboxsdk.storage;

import android.content.Context;

import java.io.File;

public class FileSource {
    private static String resourcesCachePath;

    public interface ResourcesCachePathChangeCallback {
        void onSuccess(String path);

        void onError(String message);
    }

    public static String getResourcesCachePath(Context context) {
        return resourcesCachePath != null ? resourcesCachePath : context.getFilesDir().getAbsolutePath();
    }

    public static void setResourcesCachePath(String path, ResourcesCachePathChangeCallback callback) {
        if (path == null || path.isEmpty() || !new File(path).canWrite()) {
            callback.onError("Path is not writable: " + path);
            return;
        }
        resourcesCachePath = path;
        callback.onSuccess(path);
    }
}
