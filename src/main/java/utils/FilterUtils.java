package utils;

import com.zendelix.sdk.api.filter.FilterQuery;

import java.util.Objects;

public final class FilterUtils {
    private FilterUtils() {
    }

    /**
     * Two filters select the same kind of content when their content types agree; search text and
     * search area may differ.
     */
    public static boolean isSame(FilterQuery a, FilterQuery b) {
        if (a == null || b == null) return a == b;
        return Objects.equals(a.getTypes(), b.getTypes());
    }
}
