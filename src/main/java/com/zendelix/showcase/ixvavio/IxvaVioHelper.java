/*
 * Keeps the recorder state in a private SharedPreferences file as three strings: the state and
 * mode enum names and the track id. Every access goes through the application context, so
 * instances and the static listener helpers share one file and registered listeners see each
 * setState write. Missing values read as STOPPED, no track id and RECORDING.
 */
package com.zendelix.showcase.ixvavio;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import recording.RecordingStatus;

/**
 * Reads and writes the track recorder's persistent state (recording state, current track id and
 * mode). The recorder service writes it; screens read it and listen for its changes.
 */
public class IxvaVioHelper {
    static final String PREFS = "ixvavio_state";
    private static final String KEY_STATE = "recording_state";
    private static final String KEY_TRACK_ID = "track_id";
    private static final String KEY_MODE = "mode_kind";

    private final SharedPreferences mPrefs;

    public IxvaVioHelper(Context context) {
        mPrefs = prefs(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    public RecordingStatus.State getRecordingState() {
        // A stored name that matches no State constant makes valueOf throw
        // IllegalArgumentException.
        return RecordingStatus.State.valueOf(mPrefs.getString(KEY_STATE, RecordingStatus.State.STOPPED.name()));
    }

    @Nullable
    public String getTrackId() { return mPrefs.getString(KEY_TRACK_ID, null); }

    public IxvaVioMode.Kind getModeKind() {
        return IxvaVioMode.Kind.valueOf(mPrefs.getString(KEY_MODE, IxvaVioMode.Kind.RECORDING.name()));
    }

    /** Stores a new state; a stopped recording forgets its track and mode. */
    void setState(RecordingStatus.State state, @Nullable String trackId, IxvaVioMode.Kind kind) {
        SharedPreferences.Editor editor = mPrefs.edit().putString(KEY_STATE, state.name());
        // On STOPPED the trackId and kind arguments are ignored; afterwards getTrackId returns
        // null and getModeKind falls back to RECORDING.
        if (state == RecordingStatus.State.STOPPED) editor.remove(KEY_TRACK_ID).remove(KEY_MODE);
        else editor.putString(KEY_TRACK_ID, trackId).putString(KEY_MODE, kind.name());
        // apply() updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }
}
