/*
 * Shows the text of a raw resource in a scrollable dialog with an OK button. The Builder puts the
 * resource id into an arguments bundle and attaches it to a new dialog. onCreateDialog reads the
 * id back, reads the whole resource as UTF-8 and shows it as selectable, padded text inside a
 * scroll view.
 */
package licenses;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Shows the open source notices stored in a raw text resource. */
public class LicensesDialog extends DialogFragment {

    private static final String ARG_RAW_RES = "raw_res";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 24 dp in pixels; for example, density 2.0 gives 48 px on each side.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(requireContext());
        text.setPadding(pad, pad, pad, pad);
        text.setTextIsSelectable(true);
        text.setText(readRaw(requireArguments().getInt(ARG_RAW_RES)));
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(text);
        return new AlertDialog.Builder(requireContext())
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private String readRaw(int resId) {
        try (InputStream in = getResources().openRawResource(resId)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read error is swallowed and the dialog shows no text.
            return "";
        }
    }

    public static class Builder {
        private final Bundle mArgs = new Bundle();

        public Builder(Context context) {
        }

        public Builder setRawResource(int rawResId) {
            mArgs.putInt(ARG_RAW_RES, rawResId);
            return this;
        }

        /**
         * The dialog takes the Builder's bundle as its arguments, so the resource id survives
         * recreation of the fragment.
         */
        public LicensesDialog build() {
            LicensesDialog dialog = new LicensesDialog();
            dialog.setArguments(mArgs);
            return dialog;
        }
    }
}
