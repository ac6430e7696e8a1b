package com.zendelix.showcase.map;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.List;

import app.snippet.SnippetAdapter;
import kotlin.Unit;

/** The snippet panel over the map: the current results in a row; a tap selects one of them. */
public final class MapSnippetPanel extends RecyclerView {
    /** Height of the panel, in dp. */
    private static final int PANEL_HEIGHT_DP = 120;

    /** Hears which snippet the panel selects, shows after a scroll, or no longer holds. */
    public interface Listener {
        void onOoiSelected(MapSnippetPanel panel, OoiSnippet ooiSnippet, boolean animateUI);

        void onOoiChanged(MapSnippetPanel panel, @Nullable OoiSnippet ooiSnippet);

        void onOoiPreviewed(MapSnippetPanel panel, OoiSnippet ooiSnippet);
    }

    private final SnippetAdapter mAdapter = new SnippetAdapter(this::select);
    private final Listener mListener;
    @Nullable private OoiSnippet mSelected;

    public MapSnippetPanel(Context context, Listener listener) {
        super(context);
        mListener = listener;
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
        setAdapter(mAdapter);
    }

    public static int getPanelHeight(@Nullable Context context) {
        return context == null ? 0 : Math.round(PANEL_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }

    /** Shows [snippets]; a selected snippet that is not among them any more is let go. */
    public void setSnippets(List<OoiSnippet> snippets) {
        mAdapter.setItems(snippets);
        if (mSelected != null && !snippets.contains(mSelected)) {
            mSelected = null;
            mListener.onOoiChanged(this, null);
        }
    }

    private Unit select(OoiSnippet snippet) {
        mSelected = snippet;
        mListener.onOoiSelected(this, snippet, true);
        return Unit.INSTANCE;
    }

    /** A scroll that comes to rest previews the first snippet in view. */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        OoiSnippet shown = mAdapter.getItem(((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition());
        if (state == SCROLL_STATE_IDLE && shown != null) mListener.onOoiPreviewed(this, shown);
    }
}
