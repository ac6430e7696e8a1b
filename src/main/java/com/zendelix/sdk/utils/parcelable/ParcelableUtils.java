package com.zendelix.sdk.utils.parcelable;

import java.util.ArrayList;
import java.util.List;

/** Helpers for wrapped values. */
public final class ParcelableUtils {

    private ParcelableUtils() {
    }

    /** The wrapped values of the wrappers, in order; a null array gives an empty list. */
    public static <T> List<T> asList(BaseParcelableWrapper<T>[] wrappers) {
        List<T> list = new ArrayList<>();
        if (wrappers != null) {
            for (BaseParcelableWrapper<T> wrapper : wrappers) {
                list.add(wrapper.value());
            }
        }
        return list;
    }
}
