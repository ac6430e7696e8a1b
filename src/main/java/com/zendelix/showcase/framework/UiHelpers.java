/*
 * Builds and updates snackbars that carry an optional progress spinner, which is found again later
 * through a view tag. Snippet-button and tint questions are passed on to ThemeUtils. screenInfo
 * combines ThemeUtils' size checks with display metrics into a short text label.
 */
package com.zendelix.showcase.framework;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

import app.display.DisplayUtils;

/** Small view factories shared by the map screens. */
public final class UiHelpers {

    private UiHelpers() { }

    /** A snackbar that can show a spinner beside its text, lifted by bottomMargin px. */
    public static Snackbar createSnackbar(Context context, View view, CharSequence text, boolean showProgress, int bottomMargin, boolean show) {
        // Created as indefinite so the spinner stays up until the caller changes the duration or
        // dismisses it.
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
        ViewGroup layout = (ViewGroup) snackbar.getView();
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // Adds to the existing bottom margin rather than replacing it; layout params of another
        // type are left unchanged.
        if (params instanceof ViewGroup.MarginLayoutParams) ((ViewGroup.MarginLayoutParams) params).bottomMargin += bottomMargin;
        ProgressBar progressBar = new ProgressBar(context);
        int size = DisplayUtils.dpToPx(context, 24f);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        // The tag lets updateSnackbar find the spinner without keeping a reference to it.
        progressBar.setTag(PROGRESS_TAG);
        ViewGroup content = (ViewGroup) layout.getChildAt(0);
        (content != null ? content : layout).addView(progressBar, 0);
        updateSnackbar(snackbar, text, showProgress);
        // With show false, the caller must call show() itself.
        if (show) snackbar.show();
        return snackbar;
    }

    private static final String PROGRESS_TAG = "snackbar_progress";

    public static void updateSnackbar(Snackbar snackbar, CharSequence text, boolean showProgress) {
        snackbar.setText(text);
        View progress = snackbar.getView().findViewWithTag(PROGRESS_TAG);
        // On a snackbar not made by createSnackbar no tagged view is found, and only the text
        // changes.
        if (progress != null) progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    public static boolean usesTintedFab(Context context) { return ThemeUtils.usesTintedButtons(context); }

    public static LinearLayout createSnippetButtonContainer(Context context) { return ThemeUtils.container(context); }

    public static Button createSnippetButton(Context context, @StringRes int text) { return ThemeUtils.themeButton(context, text); }

    /** Screen description for analytics, for example "phone_portrait_411x891". */
    public static String screenInfo(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Sizes are converted to dp and rounded; for example 1080 × 2340 px at density 2.625 gives
        // 411.4 × 891.4, so the label ends in 411x891.
        return (ThemeUtils.isTablet(activity) ? "tablet" : "phone") + "_" + (ThemeUtils.isLandscape(activity) ? "landscape" : "portrait")
                + "_" + Math.round(metrics.widthPixels / metrics.density) + "x" + Math.round(metrics.heightPixels / metrics.density);
    }
}
