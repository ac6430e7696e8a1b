package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.function.Supplier;

import app.filter.chips.Chip;
import app.query.Query;

/** Lets the user switch what is searched; reports the query of the chosen type to its listener. */
public class SearchTypeSelector extends LinearLayout {

    public interface Listener {
        void onSearchTypeChanged(SearchTypeSelector typeSelector, Query browseQuery);
    }

    @Nullable private Listener mListener;

    public SearchTypeSelector(Context context, @Nullable AttributeSet attrs) { super(context, attrs); }

    public void setListener(@Nullable Listener listener) { mListener = listener; }

    /** Offers a button per type chip; a tap selects what the chip makes of the query [current] gives. */
    public void setTypes(List<? extends Chip> types, Supplier<Query> current) {
        removeAllViews();
        for (Chip type : types) {
            Button button = new Button(getContext());
            button.setText(type.getLabel());
            button.setOnClickListener(v -> {
                Query query = type.transform(current.get());
                if (query != null) select(query);
            });
            addView(button);
        }
    }

    /** Selects the type of [query] and tells the listener. */
    public void select(Query query) {
        if (mListener != null) mListener.onSearchTypeChanged(this, query);
    }
}
