/*
 * Collects format arguments one call at a time through with(), then formats the string resource
 * with all of them in build().
 */
package vc;

import android.content.Context;

import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

/** A string resource whose placeholders are filled in order by with(). */
public final class StringTemplate {
    private final Context context;
    private final int resId;
    /**
     * Arguments accumulate and are never cleared, so a later build() still includes every earlier
     * with() argument.
     */
    private final List<Object> args = new ArrayList<>();

    private StringTemplate(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }

    public static StringTemplate of(Context context, @StringRes int resId) {
        return new StringTemplate(context, resId);
    }

    /**
     * Returns this so that calls can be chained.
     */
    public StringTemplate with(Object arg) {
        args.add(arg);
        return this;
    }

    public String build() {
        return context.getString(resId, args.toArray());
    }
}
