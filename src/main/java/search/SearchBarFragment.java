/*
 * Builds a search bar in code (a menu button, a single-line text field taking the spare width and
 * a hidden progress bar) and turns its events into calls on the parent fragment's Listener. A menu
 * click sends MENU, the field gaining focus sends OPEN, every text edit sends the whole current
 * text to onQueryChanged, and collapse sends CLOSE after emptying and unfocusing the field. The
 * parent is looked up again on every event, so events are dropped when the parent does not
 * implement Listener. The view fields stay null until onCreateView runs, which is why clearFocus,
 * collapse and setBusy check them first.
 */
package search;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A search bar: the menu button, the text field (focusing it opens the search, collapsing closes
 * it) and a busy indicator. Reports to the parent's Listener.
 */
public class SearchBarFragment extends Fragment {

    public enum Action { MENU, OPEN, CLOSE }

    public interface Listener {
        void onSearchBarAction(SearchBarFragment fragment, Action action);

        void onQueryChanged(@Nullable SearchBarFragment fragment, String query);
    }

    private EditText input;
    private ProgressBar progress;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(requireContext());
        ImageButton menu = new ImageButton(requireContext());
        menu.setImageResource(android.R.drawable.ic_menu_sort_by_size);
        menu.setOnClickListener(v -> dispatch(Action.MENU));
        input = new EditText(requireContext());
        input.setSingleLine(true);
        // Only gaining focus is reported; losing focus sends nothing, so CLOSE comes from collapse
        // alone.
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) dispatch(Action.OPEN);
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This also fires when collapse empties the field, so the listener sees an empty
                // query before the CLOSE action.
                Listener listener = listener();
                if (listener != null) listener.onQueryChanged(SearchBarFragment.this, s.toString());
            }
        });
        progress = new ProgressBar(requireContext());
        progress.setVisibility(View.GONE);
        bar.addView(menu);
        // A width of 0 with weight 1 gives the field whatever room the button and progress bar
        // leave.
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(progress);
        return bar;
    }

    public void clearFocus() {
        if (input == null) return;
        input.clearFocus();
        // Clearing focus does not by itself dismiss the soft keyboard, so it is hidden explicitly
        // through the field's window token.
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /** Empties and leaves the field, and closes the search. */
    public void collapse() {
        if (input != null) input.setText("");
        clearFocus();
        // CLOSE is sent even when the view was never created, because dispatch does not depend on
        // the views.
        dispatch(Action.CLOSE);
    }

    public void setBusy(boolean busy) {
        if (progress != null) progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void dispatch(Action action) {
        Listener listener = listener();
        if (listener != null) listener.onSearchBarAction(this, action);
    }

    @Nullable
    private Listener listener() {
        // Only a parent fragment is asked; the hosting activity is never used as the listener.
        return getParentFragment() instanceof Listener ? (Listener) getParentFragment() : null;
    }
}
