/*
 * A frameless full-screen dialog that shows the app's launcher icon. It closes on a tap or when
 * closeRunnable, posted for 2.5 s, runs; onDestroyView removes that runnable. A caller can set the
 * registration flag, which is saved across recreation. On dismissal, the dialog always broadcasts
 * its local dialog events, and when the flag is set and the host is MainActivity it posts
 * startSetupFlow.
 */
package splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendelix.showcase.MainActivity;

import app.dialog.BaseDialogFragment;
import dialog.DialogEventListener;

/**
 * Full-screen splash with the app icon. It closes on tap or after a short delay; a registration
 * requested meanwhile starts once it has closed.
 */
public class SplashDialogFragment extends BaseDialogFragment {
    /**
     * The delay before the automatic close, 2500 ms.
     */
    private static final long DURATION_MS = 2500L;
    private static final String STATE_REGISTRATION = "show_registration_after_close";

    private boolean showRegistrationAfterClose;
    /**
     * A single instance, so removeCallbacks cancels the same Runnable that postDelayed queued.
     */
    private final Runnable closeRunnable = this::dismissAllowingStateLoss;

    public static SplashDialogFragment newInstance() {
        return new SplashDialogFragment();
    }

    public void showRegistrationAfterClose() {
        showRegistrationAfterClose = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        // Restores the flag after recreation, so a registration requested before it is not lost.
        if (savedInstanceState != null)
            showRegistrationAfterClose = savedInstanceState.getBoolean(STATE_REGISTRATION);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        ImageView icon = new ImageView(requireContext());
        // The icon is loaded from the app's own ApplicationInfo.
        icon.setImageDrawable(requireContext().getApplicationInfo().loadIcon(requireContext().getPackageManager()));
        root.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Allowing state loss lets the dismissal go through even after the state has been saved,
        // where a plain dismiss would throw.
        root.setOnClickListener(v -> dismissAllowingStateLoss());
        // Posted on the root view, so the delayed close runs on the main thread.
        root.postDelayed(closeRunnable, DURATION_MS);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Removes a pending automatic close, so it does not run after the view is gone.
        if (getView() != null) getView().removeCallbacks(closeRunnable);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_REGISTRATION, showRegistrationAfterClose);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The broadcast goes out before any registration is started.
        sendDialogEvent();
        // The instanceof check is also false when getActivity returns null.
        if (showRegistrationAfterClose && getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            // Posted so that the splash is no longer in the fragment manager when the check runs.
            activity.getWindow().getDecorView().post(activity::startSetupFlow);
        }
    }

    /** Tells the DialogEventListeners registered for this dialog class (and tag) that it closed. */
    private void sendDialogEvent() {
        // Detached from its context, the dialog sends no event.
        if (getContext() == null) return;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        // Up to two broadcasts: one for the class name, and one with ":" and the tag appended when
        // a tag exists, such as the prefix plus "splash.SplashDialogFragment:splash".
        String action = DialogEventListener.ACTION_PREFIX + getClass().getName();
        manager.sendBroadcast(new Intent(action));
        if (getTag() != null) manager.sendBroadcast(new Intent(action + ":" + getTag()));
    }
}
