package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

/** Holds an inflated layout and finds its views by id. */
public class ViewBinder {
    private final View mRoot;

    public ViewBinder(View root) { mRoot = root; }

    /** Inflates [layout] for [container] without attaching it. */
    public static ViewBinder inflate(@LayoutRes int layout, LayoutInflater inflater, @Nullable ViewGroup container) {
        return new ViewBinder(inflater.inflate(layout, container, false));
    }

    public static ViewBinder create(@LayoutRes int layout, LayoutInflater inflater, @Nullable ViewGroup container) {
        return inflate(layout, inflater, container);
    }

    public View root() { return mRoot; }

    public View getRoot() { return mRoot; }

    public View getRootView() { return mRoot; }

    public View rootView() { return mRoot; }

    public View getContentView() { return mRoot; }

    public <T extends View> T findView(int id) { return mRoot.findViewById(id); }

    public <T extends View> T findViewById(int id) { return mRoot.findViewById(id); }

    public <T extends View> T find(int id) { return mRoot.findViewById(id); }

    /** The field with [id], or the field inside the text input layout with [id]. */
    public EditText findEditText(int id) {
        View view = mRoot.findViewById(id);
        return view instanceof com.google.android.material.textfield.TextInputLayout
                ? ((com.google.android.material.textfield.TextInputLayout) view).getEditText() : (EditText) view;
    }
}
