/*
 * Turns local download broadcasts into typed callbacks. createIntentFilter lists the four action
 * strings that onReceive switches on, and each action unwraps the "download_state" parcelable and
 * passes it to one of four hooks. The base hooks throw NullPointerException, so a subclass has to
 * override every hook whose action it can receive, as SaveOfflineDialog does.
 */
package app.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zendelix.showcase.offline.DownloadState;

public class DownloadProgressReceiver extends BroadcastReceiver {

    /**
     * The four actions here must match the case labels in onReceive: an action left out of the
     * filter is never delivered, and one added here without a case is silently ignored.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE");
        intentFilter.addAction("com.zendelix.offline.DOWNLOAD_SUCCESS");
        intentFilter.addAction("com.zendelix.offline.DOWNLOAD_CANCEL");
        intentFilter.addAction("com.zendelix.offline.DOWNLOAD_FAIL");
        return intentFilter;
    }

    // The callbacks below are meant to be overridden by subclasses.
    public void onDownloadSuccess(DownloadState state) {
        throw new NullPointerException();
    }

    public void onDownloadCancel(DownloadState state) {
        throw new NullPointerException();
    }

    public void onDownloadFail(DownloadState state) {
        throw new NullPointerException();
    }

    public void onDownloadProgress(DownloadState state) {
        throw new NullPointerException();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // An intent with no action carries no event, so it is dropped here; switching on a null
        // String would throw.
        if (action == null) {
            return;
        }

        switch (action) {
            case "com.zendelix.offline.DOWNLOAD_SUCCESS": {
                // getParcelableExtra returns null when the extra is missing, and the hook receives
                // that null as is.
                onDownloadSuccess((DownloadState) intent.getParcelableExtra("download_state"));
                break;
            }

            case "com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE": {
                onDownloadProgress((DownloadState) intent.getParcelableExtra("download_state"));
                break;
            }

            case "com.zendelix.offline.DOWNLOAD_CANCEL": {
                onDownloadCancel((DownloadState) intent.getParcelableExtra("download_state"));
                break;
            }

            case "com.zendelix.offline.DOWNLOAD_FAIL": {
                onDownloadFail((DownloadState) intent.getParcelableExtra("download_state"));
                break;
            }
        }
    }
}
