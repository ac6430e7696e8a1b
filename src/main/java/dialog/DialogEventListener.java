package dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the local broadcast a dialog sends when it closes. The action is
 * "dialog_event:" + dialog class name, optionally followed by ":" + fragment tag.
 */
public abstract class DialogEventListener extends BroadcastReceiver {

    public static final String ACTION_PREFIX = "dialog_event:";

    public abstract void onEvent();

    @Override
    public void onReceive(Context context, Intent intent) {
        onEvent();
    }

    public static IntentFilter filterFor(Class<?> dialogClass) {
        return new IntentFilter(ACTION_PREFIX + dialogClass.getName());
    }

    public static IntentFilter filterForTag(Class<?> dialogClass, String tag) {
        return new IntentFilter(ACTION_PREFIX + dialogClass.getName() + ":" + tag);
    }
}
