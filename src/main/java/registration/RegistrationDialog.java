/*
 * Builds its own layout with two buttons. The first opens the community login screen and closes
 * the dialog; the second only closes it. Every dismissal, by either button or any other way,
 * passes through onDismiss. That method records the prompt as done in RegistrationState and then
 * sends local broadcasts that DialogEventListeners can receive.
 */
package registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.BaseDialogFragment;
import dialog.DialogEventListener;
import app.navigation.FragmentUtils;
import login.LoginSource;

/**
 * The registration prompt on launch: opens sign-up or closes. Either way the prompt counts as
 * done, so it is not offered again.
 */
public class RegistrationDialog extends BaseDialogFragment {

    public static RegistrationDialog newInstance() {
        return new RegistrationDialog();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        Button register = new Button(requireContext());
        register.setText(com.zendelix.navigation.R.string.ok);
        register.setOnClickListener(v -> {
            // Runs before dismiss, while this fragment is still attached to its host.
            FragmentUtils.openLoginScreen(this, true, LoginSource.COMMUNITY);
            dismiss();
        });
        Button close = new Button(requireContext());
        close.setText(com.zendelix.navigation.R.string.close);
        close.setOnClickListener(v -> dismiss());
        layout.addView(register);
        layout.addView(close);
        return layout;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Guarded because onDismiss can run when the fragment has no context. In that case the
        // done flag is not saved, and the prompt can be offered again.
        if (getContext() != null) new RegistrationState(getContext()).setDone();
        sendDialogEvent();
    }

    /** Tells the DialogEventListeners registered for this dialog class (and tag) that it closed. */
    private void sendDialogEvent() {
        // Without a context there is no LocalBroadcastManager to send through, so no event goes
        // out.
        if (getContext() == null) return;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        // Sends two broadcasts. The first is keyed on the class name and reaches any listener for
        // this dialog class. If the dialog was shown with a tag, a second one adds ':' and the
        // tag, so a listener can follow a single instance.
        String action = DialogEventListener.ACTION_PREFIX + getClass().getName();
        manager.sendBroadcast(new Intent(action));
        if (getTag() != null) manager.sendBroadcast(new Intent(action + ":" + getTag()));
    }
}
