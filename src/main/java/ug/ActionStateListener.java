package ug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the local broadcasts a screen sends when it is shown and hidden; register it with the
 * filter of forClass(screen class).
 */
public abstract class ActionStateListener extends BroadcastReceiver {
    private static final String ACTION_PREFIX = "action_state.";
    private static final String EXTRA_SHOWN = "shown";

    public abstract void onShown();

    public abstract void onHidden();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(EXTRA_SHOWN, false)) onShown();
        else onHidden();
    }

    public static IntentFilter forClass(Class<?> screen) {
        return new IntentFilter(ACTION_PREFIX + screen.getName());
    }

    /** Sent by a screen from its show and hide (e.g. onStart/onStop). */
    public static void send(Context context, Class<?> screen, boolean shown) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_PREFIX + screen.getName()).putExtra(EXTRA_SHOWN, shown));
    }
}
