package se;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import re.OfflineMapsState;

/**
 * Keeps the list of offline map regions saved on the device (id -> download complete) in
 * preferences, and publishes it as live data.
 */
public final class OfflineMapStore {
    private static OfflineMapsLiveData sLiveMaps;

    private OfflineMapStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("offline_maps", Context.MODE_PRIVATE);
    }

    private static OfflineMapsState read(Context context) {
        List<OfflineMapsState.Entry> maps = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet())
            maps.add(new OfflineMapsState.Entry(e.getKey(), Boolean.TRUE.equals(e.getValue())));
        return new OfflineMapsState(maps);
    }

    public static synchronized OfflineMapsLiveData getLiveMaps(Context context) {
        if (sLiveMaps == null) sLiveMaps = new OfflineMapsLiveData(read(context));
        return sLiveMaps;
    }

    public static int countMaps(Context context, boolean includeIncomplete) {
        return read(context).count(includeIncomplete);
    }

    /** Records a saved region (called by the offline download when it starts and finishes). */
    public static void save(Context context, String id, boolean complete) {
        prefs(context).edit().putBoolean(id, complete).apply();
        getLiveMaps(context).update(read(context));
    }

    public static void remove(Context context, String id) {
        prefs(context).edit().remove(id).apply();
        getLiveMaps(context).update(read(context));
    }
}
