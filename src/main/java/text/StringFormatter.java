/*
 * Binds a string resource id to a context so the string can be formatted later with any arguments
 * through Context.getString.
 */
package text;

import android.content.Context;

import androidx.annotation.StringRes;

/** A string resource filled with format arguments. */
public final class StringFormatter {
    private final Context context;
    private final int resId;

    private StringFormatter(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }

    public static StringFormatter from(Context context, @StringRes int resId) {
        return new StringFormatter(context, resId);
    }

    public String format(Object... args) {
        // The arguments fill the resource's format placeholders in order.
        return context.getString(resId, args);
    }
}
