package offline;

import android.content.Context;
import android.content.SharedPreferences;

/** Whether the offline cache is in use (set off once it has been cleared). */
public class OfflineCacheManager {
    private final SharedPreferences prefs;

    public OfflineCacheManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("offline_cache", Context.MODE_PRIVATE);
    }

    public boolean isActive() {
        return prefs.getBoolean("active", true);
    }

    public void setActive(boolean active) {
        prefs.edit().putBoolean("active", active).apply();
    }
}
