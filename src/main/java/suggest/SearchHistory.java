/*
 * A process-wide singleton over a private SharedPreferences file that stores one JSON array string
 * under "entries". getEntries parses that string on each call. add reads the list, changes it,
 * caps it at 20 entries and writes it back with apply.
 */
package suggest;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** The texts the user searched for, newest first, kept on the device. */
public final class SearchHistory {
    private static final int MAX_ENTRIES = 20;
    private static SearchHistory sInstance;
    private final SharedPreferences prefs;

    private SearchHistory(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("search_history", Context.MODE_PRIVATE);
    }

    public static synchronized SearchHistory getInstance(Context context) {
        // The constructor keeps only the application context, so the singleton holds no activity.
        if (sInstance == null) sInstance = new SearchHistory(context);
        return sInstance;
    }

    public List<String> getEntries() {
        List<String> entries = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("entries", "[]"));
            for (int i = 0; i < array.length(); i++) entries.add(array.getString(i));
        } catch (JSONException e) {
            // An unreadable value is removed; the caller gets whatever was read before the error,
            // which is usually an empty list.
            prefs.edit().remove("entries").apply();
        }
        return entries;
    }

    /** Moves the text to the front; blank texts are not kept. */
    public void add(String text) {
        if (text == null || text.trim().isEmpty()) return;
        List<String> entries = getEntries();
        // The trimmed text is compared exactly, so "Lake " moves an existing "Lake" to the front,
        // while "lake" is kept as a separate entry.
        entries.remove(text.trim());
        // With the new entry at index 0, anything past 20 entries is cut from the end, so a 21st
        // entry drops the oldest one.
        entries.add(0, text.trim());
        while (entries.size() > MAX_ENTRIES) entries.remove(entries.size() - 1);
        prefs.edit().putString("entries", new JSONArray(entries).toString()).apply();
    }
}
