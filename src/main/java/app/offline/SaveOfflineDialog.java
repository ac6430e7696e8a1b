/*
 * Shows the progress of the running SaveOfflineService download. onCreateView binds the views and
 * builds an anonymous DownloadProgressReceiver that overrides all four hooks. Progress updates
 * refresh the title, subtitle, message, percent text and bar, while success, failure and
 * cancellation dismiss the dialog, with success and failure first showing the state's message. The
 * receiver is registered with LocalBroadcastManager only between onResume and onPause. onResume
 * then asks the service to broadcast progress, or closes the dialog at once when no service is
 * running, and the cancel button sends a cancel request to the service.
 */
package app.offline;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendelix.alpeadriatrail.R;
import com.zendelix.framework.views.DialogButtonBar;
import com.zendelix.showcase.offline.DownloadState;
import com.zendelix.showcase.offline.SaveOfflineService;

import app.dialog.BaseDialogFragment;
import app.dates.DateFormatterFactory;
import app.util.ToastHelper;
import app.binding.ViewBinder;

public class SaveOfflineDialog extends BaseDialogFragment {
    public BroadcastReceiver progressReceiver;

    public ProgressBar progressBar;

    public TextView titleView;

    public TextView subtitleView;

    public TextView messageView;

    public TextView percentView;

    public static SaveOfflineDialog newInstance() {
        return new SaveOfflineDialog();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        ViewBinder viewBinder = ViewBinder.inflate(R.layout.fragment_save_offline_dialog, inflater, container);
        progressBar = viewBinder.findView(R.id.activity_saveoffline_progressbar);
        titleView = viewBinder.findView(R.id.activity_saveoffline_textview_title);
        subtitleView = viewBinder.findView(R.id.activity_saveoffline_textview_subtitle);
        messageView = viewBinder.findView(R.id.activity_saveoffline_textview_message);
        percentView = viewBinder.findView(R.id.activity_saveoffline_textview_percent);

        DialogButtonBar buttonBar = viewBinder.findView(R.id.dialog_button_bar);
        buttonBar.setPositiveButtonClickListener(this::onCloseClicked);
        buttonBar.setNegativeButtonClickListener(this::onCancelClicked);

        // Built once per view; LocalBroadcastManager delivers on the main thread, so the hooks may
        // update views directly.
        progressReceiver = new DownloadProgressReceiver() {

            @Override
            public void onDownloadCancel(DownloadState state) {
                dismiss();
            }

            @Override
            public void onDownloadFail(DownloadState state) {
                Toast.makeText(getContext(), state.getMessage(), Toast.LENGTH_LONG).show();
                dismiss();
            }

            @Override
            public void onDownloadSuccess(DownloadState state) {
                Toast.makeText(getContext(), state.getMessage(), Toast.LENGTH_LONG).show();
                ToastHelper.onDownloadSuccess(getActivity());
                dismiss();
            }

            @Override
            public void onDownloadProgress(DownloadState downloadState) {
                // A negative progress means there is no known percentage: the bar spins and 0 is
                // shown. For example, -1 gives an indeterminate bar and 0 percent, while 42 gives
                // a determinate bar at 42.
                boolean isIndeterminate = downloadState.getProgress() < 0;

                progressBar.setIndeterminate(isIndeterminate);

                titleView.setText(downloadState.getTitle());

                String subtitle = downloadState.getSubtitle();

                // A null subtitle hides the view entirely instead of showing empty text, so the
                // space it takes collapses.
                if (subtitle == null) {
                    subtitleView.setVisibility(View.GONE);
                } else {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(subtitle);
                }

                messageView.setText(downloadState.getMessage());

                int progress = isIndeterminate ? 0 : downloadState.getProgress();

                // The same adjusted value feeds both the text and the bar, so the two always
                // agree.
                percentView.setText(DateFormatterFactory.from(requireContext()).percent().value(progress).format());
                progressBar.setProgress(progress);
            }
        };

        return viewBinder.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering on pause stops updates reaching the views while the dialog is not in
        // front, and it balances the registration made in onResume.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(progressReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration comes before the service request, so any progress broadcast sent in reply
        // finds the receiver already in place.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(progressReceiver, DownloadProgressReceiver.createIntentFilter());

        if (SaveOfflineService.isRunning()) {
            requireContext().startService(new Intent(getContext(), SaveOfflineService.class)
                    .putExtra("broadcast_progress", true));
        } else {
            // With no running service there is nothing to report, so the dialog closes instead of
            // showing stale or empty progress.
            dismiss();
        }
    }

    /**
     * Closing only dismisses the dialog and sends nothing to the service.
     */
    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onCancelClicked(View view) {
        // Cancel active download
        if (getContext() != null) {
            // The null guard covers a fragment that is no longer attached; dismiss still runs
            // either way.
            getContext().startService(new Intent(getContext(), SaveOfflineService.class)
                    .putExtra("cancel", true));

            // The service's notification is removed by its NOTIFICATION_ID so that it disappears
            // at once on cancel.
            NotificationManagerCompat.from(getContext()).cancel(SaveOfflineService.NOTIFICATION_ID);
        }

        dismiss();
    }
}
