/*
 * The static entry points all return a Builder: from, text, create and createHintBuilder do the
 * same thing, and quantity selects a plurals resource. The Builder collects arguments in the order
 * they are added, through several methods that all call argument. Each terminal method calls
 * format(), which reads the resource anew on each call, so one builder can be formatted
 * repeatedly.
 */
package strings;

import android.content.Context;

import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds texts (dialog titles, hints, labels) from a string or plurals resource and the
 * arguments that fill its format placeholders in order.
 */
public final class AlertDialogFactory {
    private AlertDialogFactory() {
    }

    public static Builder from(Context context, @StringRes int resId) {
        // A string resource: plural is false, and count is ignored.
        return new Builder(context, resId, false, 0);
    }

    public static Builder text(Context context, @StringRes int resId) {
        return from(context, resId);
    }

    public static Builder create(Context context, @StringRes int resId) {
        return from(context, resId);
    }

    public static Builder createHintBuilder(Context context, @StringRes int resId) {
        return from(context, resId);
    }

    /** The plural form for count; count is also the first format argument. */
    public static Builder quantity(Context context, @PluralsRes int resId, int count) {
        Builder builder = new Builder(context, resId, true, count);
        // With "%d items" and count 3, the text is "3 items"; arguments added later fill %2$
        // onward.
        builder.args.add(count);
        return builder;
    }

    public static final class Builder {
        private final Context context;
        private final int resId;
        private final boolean plural;
        private final int count;
        /**
         * Package-visible so that quantity can add count as the first argument.
         */
        final List<Object> args = new ArrayList<>();

        Builder(Context context, int resId, boolean plural, int count) {
            this.context = context;
            this.resId = resId;
            this.plural = plural;
            this.count = count;
        }

        public Builder argument(Object arg) {
            args.add(arg);
            return this;
        }

        public Builder withArg(Object arg) { return argument(arg); }

        public Builder withArgument(Object arg) { return argument(arg); }

        public Builder withPath(String path) { return argument(path); }

        public Builder format(Object arg) { return argument(arg); }

        /** Adds the text of another string resource as the next argument. */
        public Builder placeholder(@StringRes int argResId) {
            // The argument resource is read at once with the builder's context, not at format
            // time.
            return argument(context.getString(argResId));
        }

        public String format() {
            // The arguments are passed in the order they were added, which is the order of the
            // template's placeholders.
            Object[] values = args.toArray();
            // getQuantityString picks the plural form for count under the current locale's rules.
            return plural ? context.getResources().getQuantityString(resId, count, values)
                    : context.getString(resId, values);
        }

        public String text() { return format(); }

        public String build() { return format(); }

        public String resolve() { return format(); }

        public String asString() { return format(); }

        public String buildText() { return format(); }
    }
}
