/*
 * Reports the start and end of clearing the offline data, from the clearing code to interested
 * screens, as in-process local broadcasts. sendStarted and sendFinished post the broadcasts. A
 * subclass receives them only after it is registered with LocalBroadcastManager using
 * getIntentFilter, which lists both actions. onReceive then calls onStarted or onFinished.
 */
package offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** Receives the start and end of clearing the offline data; register with getIntentFilter(). */
public abstract class OfflineCacheEvents extends BroadcastReceiver {
    /**
     * The senders and getIntentFilter use the same constants, so the action names stay matched.
     */
    private static final String ACTION_STARTED = "offline_cache_clear_started";
    private static final String ACTION_FINISHED = "offline_cache_clear_finished";
    private static final String EXTRA_SUCCESS = "success";
    private static final String EXTRA_ERROR = "error";

    public abstract void onStarted();

    /** error is null when the clear failed without a message. */
    public abstract void onFinished(boolean success, String error);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than "started" counts as "finished". A missing success extra reads as
        // false.
        if (ACTION_STARTED.equals(intent.getAction())) onStarted();
        else onFinished(intent.getBooleanExtra(EXTRA_SUCCESS, false), intent.getStringExtra(EXTRA_ERROR));
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(ACTION_STARTED);
        filter.addAction(ACTION_FINISHED);
        return filter;
    }

    /** Sent by the clearing service. */
    public static void sendStarted(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_STARTED));
    }

    public static void sendFinished(Context context, boolean success, String error) {
        // The error may be null. It is then stored as a null extra and reaches onFinished as null.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_FINISHED).putExtra(EXTRA_SUCCESS, success).putExtra(EXTRA_ERROR, error));
    }
}
