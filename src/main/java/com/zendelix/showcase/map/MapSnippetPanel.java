package com.zendelix.showcase.map;

import android.content.Context;

import androidx.annotation.Nullable;

/** The snippet panel beside or below the map on tablets. */
public final class MapSnippetPanel {
    /** Height of the panel, in dp. */
    private static final int PANEL_HEIGHT_DP = 120;

    private MapSnippetPanel() { }

    public static int getPanelHeight(@Nullable Context context) {
        return context == null ? 0 : Math.round(PANEL_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }
}
