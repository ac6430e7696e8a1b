package tg;

import android.view.View;
import android.view.ViewGroup;

/** Applies map paddings to views; a side given as -1 keeps its current value. */
public final class PaddingHelper {
    private PaddingHelper() {
    }

    private static int pick(int value, int current) {
        return value != -1 ? value : current;
    }

    public static void applyViewPadding(View view, int left, int top, int right, int bottom) {
        view.setPadding(pick(left, view.getPaddingLeft()), pick(top, view.getPaddingTop()),
                pick(right, view.getPaddingRight()), pick(bottom, view.getPaddingBottom()));
    }

    /** A floating button is placed by its margins, as it draws its own shadow outside the padding. */
    public static void applyFabPadding(View fab, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        params.setMargins(pick(left, params.leftMargin), pick(top, params.topMargin),
                pick(right, params.rightMargin), pick(bottom, params.bottomMargin));
        fab.setLayoutParams(params);
    }
}
