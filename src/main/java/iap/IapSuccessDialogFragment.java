/*
 * Tells the user that an in-app purchase went through, in a dialog with a fixed message and one OK
 * button.
 */
package iap;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zendelix.navigation.R;

/** Confirms a completed in-app purchase. */
public class IapSuccessDialogFragment extends DialogFragment {

    /**
     * No arguments are needed, since nothing in the dialog varies.
     */
    public static IapSuccessDialogFragment newInstance() {
        return new IapSuccessDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener means OK only dismisses the dialog.
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.alert_purchase_complete)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
