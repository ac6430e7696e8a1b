package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import app.query.Query;

/** Lets the user switch what is searched; reports the query of the chosen type to its listener. */
public class SearchTypeSelector extends LinearLayout {

    public interface Listener {
        void onSearchTypeChanged(SearchTypeSelector typeSelector, Query browseQuery);
    }

    @Nullable private Listener mListener;

    public SearchTypeSelector(Context context, @Nullable AttributeSet attrs) { super(context, attrs); }

    public void setListener(@Nullable Listener listener) { mListener = listener; }

    /** Selects the type of [query] and tells the listener. */
    public void select(Query query) {
        if (mListener != null) mListener.onSearchTypeChanged(this, query);
    }
}
