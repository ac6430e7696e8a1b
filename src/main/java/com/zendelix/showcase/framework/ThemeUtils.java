/*
 * Answers theme and screen-size questions from the current Configuration and colour resources, and
 * applies matching styles to windows, menu items, snackbars and small views built in code. The
 * queries rest on three checks, isDarkMode, hasCustomColors and isTablet, plus orientation and
 * multi-window state. Many public methods are aliases of these, so changing a base check changes
 * every alias with it. Snackbar creation and updates are passed on to UiHelpers, and pixel sizes
 * come from DisplayUtils.dpToPx.
 */
package com.zendelix.showcase.framework;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.navigationrail.NavigationRailView;
import com.google.android.material.snackbar.Snackbar;

import app.display.DisplayUtils;

/** Theme and screen-size decisions shared by the screens. */
public final class ThemeUtils {

    /** Screens at least this wide (dp) count as tablets. */
    private static final int TABLET_MIN_WIDTH_DP = 600;
    /** Width of the search bar on wide layouts, in dp. */
    private static final int SEARCH_BAR_WIDTH_DP = 360;

    private ThemeUtils() { }

    public static boolean isDarkMode(Context context) {
        // Masks uiMode to its night bits; both UI_MODE_NIGHT_NO and an undefined night value count
        // as light.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDarkModeEnabled(Context context) { return isDarkMode(context); }

    public static boolean isNightMode(Context context) { return isDarkMode(context); }

    public static boolean shouldApplyNightStyle(Context context) { return isDarkMode(context); }

    /** The app bar uses the customer's colour instead of the plain default (white). */
    public static boolean hasCustomColors(Context context) {
        // Compares the resolved colours, not the resource ids, so two resources that resolve to
        // the same colour count as no custom colours.
        return ContextCompat.getColor(context, com.zendelix.navigation.R.color.customer_colors__app_bar)
                != ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white);
    }

    public static boolean usesTintedButtons(Context context) { return hasCustomColors(context); }

    public static boolean hasTransparentHeaders(Context context) { return !hasCustomColors(context); }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device gets the same answer in
        // both orientations; for example 600 counts as tablet and 599 as phone.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isPhone(Context context) { return !isTablet(context); }

    public static boolean isMultiWindow(Activity activity) { return activity.isInMultiWindowMode(); }

    public static boolean isInMultiWindow(Activity activity) { return isMultiWindow(activity); }

    /** Tablets in landscape outside split screen lay content beside the map. */
    public static boolean isWideLayout(Activity activity) {
        // All three must hold: a tablet in landscape that is in split screen gets false, and so
        // does a tablet in portrait.
        return isTablet(activity) && isLandscape(activity) && !isMultiWindow(activity);
    }

    public static boolean useNavigationRail(Activity activity) { return isWideLayout(activity); }

    public static boolean hasFixedSearchBarWidth(Context context) { return isTablet(context); }

    public static int getSearchBarWidth(Context context) { return DisplayUtils.dpToPx(context, SEARCH_BAR_WIDTH_DP); }

    public static void setupNavigationRail(NavigationRailView navigationRailView) {
        navigationRailView.setMenuGravity(Gravity.CENTER_VERTICAL);
        navigationRailView.setLabelVisibilityMode(NavigationRailView.LABEL_VISIBILITY_LABELED);
    }

    /** Transparent status bar with icons that contrast with the app bar. */
    public static void applyStatusBarStyle(Window window, Context context) {
        window.setStatusBarColor(Color.TRANSPARENT);
        // A light status bar appearance means dark icons; it is chosen only when the theme is
        // light and the app bar has the default colour, otherwise the icons stay light.
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(!isDarkMode(context) && !hasCustomColors(context));
    }

    public static void applyNavigationBarStyle(Window window, Context context) {
        // The navigation bar colour and its icon appearance both follow dark mode alone, whatever
        // the app bar colours are.
        window.setNavigationBarColor(isDarkMode(context) ? Color.BLACK : Color.WHITE);
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(!isDarkMode(context));
    }

    public static void tintMenuItem(Context context, MenuItem item, @ColorRes int colorRes) {
        int color = ContextCompat.getColor(context, colorRes);
        if (item.getIcon() != null) {
            // mutate() gives this item its own drawable state, so the tint does not spread to
            // other users of the same icon drawable.
            item.setIcon(DrawableCompat.wrap(item.getIcon().mutate()));
            DrawableCompat.setTint(item.getIcon(), color);
        }
        // The title is wrapped in a span covering its whole length so the text takes the same
        // colour as the icon.
        item.setTitle(new android.text.SpannableString(item.getTitle()) {{
            setSpan(new android.text.style.ForegroundColorSpan(color), 0, length(), 0);
        }});
        // Runs after the drawable has been tinted and resets the item-level tint list to none.
        MenuItemCompat.setIconTintList(item, null);
    }

    public static void setElevation(View view, int elevationDp) {
        // elevationDp is converted to pixels first, since View.setElevation takes pixels.
        view.setElevation(DisplayUtils.dpToPx(view.getContext(), elevationDp));
    }

    /** A vertical container for snippet buttons. */
    public static LinearLayout container(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    public static Button themeButton(Context context, @StringRes int text) {
        // Borderless style with start-aligned, mixed-case text that fills the width of a
        // LinearLayout parent.
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    public static View themeDivider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(isDarkMode(context) ? 0x33FFFFFF : 0x1F000000);
        // The height is at least one pixel even if the dp conversion yields 0; the colour depends
        // on dark mode.
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, DisplayUtils.dpToPx(context, 1f))));
        return divider;
    }

    public static Snackbar createSnackbar(Context context, View view, CharSequence message, boolean showProgress) {
        // Uses no extra bottom margin and shows the snackbar right away.
        return UiHelpers.createSnackbar(context, view, message, showProgress, 0, true);
    }

    public static Snackbar makeSnackbar(Context context, View view, CharSequence message, boolean showProgress, int bottomMargin, boolean show) {
        return UiHelpers.createSnackbar(context, view, message, showProgress, bottomMargin, show);
    }

    public static void updateSnackbar(Snackbar snackbar, CharSequence message, boolean showProgress) {
        UiHelpers.updateSnackbar(snackbar, message, showProgress);
    }

    /** 0 = short, 1 = long, anything else = until dismissed. */
    public static void setSnackbarDuration(@Nullable Snackbar snackbar, int duration) {
        if (snackbar == null) return;
        // Maps 0 to short and 1 to long; any other value, for example 2 or -1, keeps the snackbar
        // up until it is dismissed. The snackbar is shown again after the change.
        snackbar.setDuration(duration == 0 ? Snackbar.LENGTH_SHORT : duration == 1 ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
    }
}
