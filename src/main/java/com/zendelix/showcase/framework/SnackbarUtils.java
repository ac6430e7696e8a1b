/*
 * Resolves two colour resources against the snackbar's own context and applies them to its message
 * text and action text.
 */
package com.zendelix.showcase.framework;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

/** Colours a snackbar's text and action. */
public final class SnackbarUtils {

    private SnackbarUtils() { }

    public static void style(@Nullable Snackbar snackbar, @ColorRes int textColor, @ColorRes int actionColor) {
        // A null snackbar is ignored, so callers may pass one that was never created.
        if (snackbar == null) return;
        snackbar.setTextColor(ContextCompat.getColor(snackbar.getContext(), textColor));
        snackbar.setActionTextColor(ContextCompat.getColor(snackbar.getContext(), actionColor));
    }
}
