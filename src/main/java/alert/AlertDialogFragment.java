/*
 * Builds an AlertDialog entirely from the fragment's argument Bundle, which the Builder fills.
 * onCreateDialog shows one body: an item list, else a multi-choice list, else a message, plus
 * either a progress row or a checkbox. Every button or item press goes through notifyListener,
 * which first copies the checkbox state into the arguments and then calls the parent fragment, or
 * else the activity, when it implements ConfirmDialogListener.
 */
package alert;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A message dialog with up to three buttons, an optional "don't show again" checkbox, a
 * multi-choice list or a progress spinner. Button presses go to the parent fragment or the
 * activity if it is a {@link ConfirmDialogListener}.
 */
public class AlertDialogFragment extends BaseDialogFragment {

    /** Receives button presses; implementors override the variant they use. */
    public interface ConfirmDialogListener {
        /**
         * notifyListener calls all six of these, in the order declared, for every press, so an
         * implementor that overrides two of them gets each press twice.
         */
        default void onConfirmDialogResult(AlertDialogFragment fragment, int which) {}
        default void onDialogResult(AlertDialogFragment fragment, int which) {}
        default void onConfirmDialog(AlertDialogFragment fragment, int which) {}
        default void onConfirmed(AlertDialogFragment fragment, int which) {}
        default void onChoiceDialogResult(AlertDialogFragment fragment, int which) {}
        default void onDialogButtonClicked(AlertDialogFragment fragment, int which) {}
    }

    /** Marks a listener that handles the presses in {@link ConfirmDialogListener#onDialogButtonClicked}. */
    public interface ButtonClickListener {
    }

    /**
     * Argument keys; CHECKED holds the checkbox state both in the arguments and in the saved
     * instance state.
     */
    private static final String TITLE = "title", MESSAGE = "message", POSITIVE = "positive", NEGATIVE = "negative",
            NEUTRAL = "neutral", CANCEL_OUTSIDE = "cancel_outside", PROGRESS = "progress", CHECKBOX = "checkbox",
            CHECKBOX_TEXT = "checkbox_text", CHECKED = "checked", CHOICES = "choices", CHOICES_CHECKED = "choices_checked",
            EXTRAS = "extras", ITEMS = "items";

    /**
     * Set only when the checkbox is shown; null for progress, list and plain dialogs.
     */
    private CheckBox mCheckBox;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The copy made by Builder.extras, or null when none was set.
     */
    public List<String> extras() {
        return requireArguments().getStringArrayList(EXTRAS);
    }

    /**
     * Falls back to the value notifyListener last wrote into the arguments, which is false when
     * none was written.
     */
    public boolean isCheckboxChecked() {
        return mCheckBox != null ? mCheckBox.isChecked() : requireArguments().getBoolean(CHECKED);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(args.getCharSequence(TITLE));
        DialogInterface.OnClickListener click = (d, which) -> notifyListener(which);
        // Each button appears only when its text was set; all share one listener that passes the
        // DialogInterface button constant as "which".
        if (args.getCharSequence(POSITIVE) != null) builder.setPositiveButton(args.getCharSequence(POSITIVE), click);
        if (args.getCharSequence(NEGATIVE) != null) builder.setNegativeButton(args.getCharSequence(NEGATIVE), click);
        if (args.getCharSequence(NEUTRAL) != null) builder.setNeutralButton(args.getCharSequence(NEUTRAL), click);
        ArrayList<String> items = args.getStringArrayList(ITEMS);
        ArrayList<String> choices = args.getStringArrayList(CHOICES);
        boolean[] checked = args.getBooleanArray(CHOICES_CHECKED);
        // Items win over multi-choice entries, which need both the names and the checked array;
        // the message is used only when neither is given.
        if (items != null) {
            builder.setItems(items.toArray(new CharSequence[0]), click);
        } else if (choices != null && checked != null) {
            // Toggling an entry only updates the checked array; no "which" is sent to the listener
            // for toggles.
            builder.setMultiChoiceItems(choices.toArray(new CharSequence[0]), checked, (d, i, isChecked) -> checked[i] = isChecked);
        } else {
            // With progress on, the message goes into the spinner row instead, so it is not shown
            // twice.
            builder.setMessage(args.getBoolean(PROGRESS) ? null : args.getCharSequence(MESSAGE));
        }
        // 24 dp in pixels, e.g. 72 px at density 3.0.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        // Progress takes precedence, so no checkbox is added to a progress dialog even if one was
        // requested.
        if (args.getBoolean(PROGRESS)) {
            LinearLayout row = new LinearLayout(requireContext());
            row.setPadding(pad, pad, pad, pad);
            row.addView(new ProgressBar(requireContext()));
            TextView text = new TextView(requireContext());
            text.setText(args.getCharSequence(MESSAGE));
            text.setPadding(pad, 0, 0, 0);
            row.addView(text);
            builder.setView(row);
        } else if (args.getBoolean(CHECKBOX)) {
            mCheckBox = new CheckBox(requireContext());
            mCheckBox.setText(args.getCharSequence(CHECKBOX_TEXT));
            // Only a saved state restores the tick; a fresh dialog starts unchecked whatever the
            // CHECKED argument holds.
            mCheckBox.setChecked(savedInstanceState != null && savedInstanceState.getBoolean(CHECKED));
            LinearLayout box = new LinearLayout(requireContext());
            box.setPadding(pad, 0, pad, 0);
            box.addView(mCheckBox);
            builder.setView(box);
        }
        Dialog dialog = builder.create();
        // True when the key is absent; build() writes false for non-cancelable dialogs that did
        // not set it.
        dialog.setCanceledOnTouchOutside(args.getBoolean(CANCEL_OUTSIDE, true));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so onCreateDialog can restore the tick after recreation.
        if (mCheckBox != null) outState.putBoolean(CHECKED, mCheckBox.isChecked());
    }

    private void notifyListener(int which) {
        // Stored before the listener runs, so isCheckboxChecked still answers after the dialog and
        // its checkbox are gone.
        if (mCheckBox != null) requireArguments().putBoolean(CHECKED, mCheckBox.isChecked());
        // The parent fragment is preferred; if a parent exists but is not a listener, the activity
        // is not asked.
        Object target = getParentFragment() != null ? getParentFragment() : getActivity();
        if (!(target instanceof ConfirmDialogListener)) return;
        ConfirmDialogListener l = (ConfirmDialogListener) target;
        l.onConfirmDialogResult(this, which);
        l.onDialogResult(this, which);
        l.onConfirmDialog(this, which);
        l.onConfirmed(this, which);
        l.onChoiceDialogResult(this, which);
        l.onDialogButtonClicked(this, which);
    }

    public static class Builder {
        /**
         * Becomes the fragment's arguments in build().
         */
        private final Bundle mArgs = new Bundle();
        /**
         * Cancelable unless turned off; cancelable, setCancelable and dismissible all set this.
         */
        private boolean mCancelable = true;

        public Builder title(CharSequence title) { mArgs.putCharSequence(TITLE, title); return this; }
        public Builder setTitle(CharSequence title) { return title(title); }
        public Builder message(CharSequence message) { mArgs.putCharSequence(MESSAGE, message); return this; }
        public Builder setMessage(CharSequence message) { return message(message); }
        public Builder positiveButton(CharSequence text) { mArgs.putCharSequence(POSITIVE, text); return this; }
        public Builder positiveText(CharSequence text) { return positiveButton(text); }
        public Builder setPositiveButton(CharSequence text) { return positiveButton(text); }
        public Builder negativeButton(CharSequence text) { mArgs.putCharSequence(NEGATIVE, text); return this; }
        public Builder setNegativeButton(CharSequence text) { return negativeButton(text); }
        public Builder neutralButton(CharSequence text) { mArgs.putCharSequence(NEUTRAL, text); return this; }
        public Builder cancelable(boolean cancelable) { mCancelable = cancelable; return this; }
        public Builder setCancelable(boolean cancelable) { return cancelable(cancelable); }
        public Builder dismissible(boolean dismissible) { return cancelable(dismissible); }
        /**
         * This and the aliases below write the same CANCEL_OUTSIDE key; the last call wins.
         */
        public Builder cancelableOnTouchOutside(boolean cancel) { mArgs.putBoolean(CANCEL_OUTSIDE, cancel); return this; }
        public Builder canceledOnTouchOutside(boolean cancel) { return cancelableOnTouchOutside(cancel); }
        public Builder cancelOnTouchOutside(boolean cancel) { return cancelableOnTouchOutside(cancel); }
        public Builder dismissOnTouch(boolean cancel) { return cancelableOnTouchOutside(cancel); }
        public Builder progress(boolean progress) { mArgs.putBoolean(PROGRESS, progress); return this; }
        public Builder checkboxVisible(boolean visible) { mArgs.putBoolean(CHECKBOX, visible); return this; }
        public Builder checkboxText(CharSequence text) { mArgs.putCharSequence(CHECKBOX_TEXT, text); return this; }
        /**
         * Copied, so later changes to the caller's list do not reach the dialog.
         */
        public Builder extras(List<String> extras) { mArgs.putStringArrayList(EXTRAS, new ArrayList<>(extras)); return this; }

        /** A list of entries; a tap reports the entry's index as "which". */
        public Builder items(List<String> items) {
            mArgs.putStringArrayList(ITEMS, new ArrayList<>(items));
            return this;
        }

        public Builder setMultiChoiceItems(List<String> items, boolean[] checked) {
            mArgs.putStringArrayList(CHOICES, new ArrayList<>(items));
            // Both must be set for the multi-choice list to show; positions in checked match
            // positions in items.
            mArgs.putBooleanArray(CHOICES_CHECKED, checked);
            return this;
        }

        public AlertDialogFragment build() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(mArgs);
            fragment.setCancelable(mCancelable);
            // mArgs is the Bundle handed to setArguments, so this later put still reaches the
            // fragment. An explicit touch-outside setting is kept: cancelable(false) alone gives
            // false, cancelable(false) with cancelOnTouchOutside(true) keeps true.
            if (!mCancelable && !mArgs.containsKey(CANCEL_OUTSIDE)) mArgs.putBoolean(CANCEL_OUTSIDE, false);
            return fragment;
        }
    }
}
