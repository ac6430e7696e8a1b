package com.zendelix.sdk.utils;

import com.zendelix.sdk.objects.IdObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Null-safe list helpers for the immutable SDK objects. */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** An unmodifiable copy of the list; null gives an empty list. */
    public static <T> List<T> safeCopy(List<T> list) {
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    /** The list itself, or an empty list for null. */
    public static <T> List<T> safe(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    /** A mutable list holding only the item; null gives an empty list. */
    public static <T> List<T> wrap(T item) {
        List<T> list = new ArrayList<>();
        if (item != null) {
            list.add(item);
        }
        return list;
    }

    /** A mutable set holding only the item; null gives an empty set. */
    public static <T> Set<T> wrapInSet(T item) {
        Set<T> set = new LinkedHashSet<>();
        if (item != null) {
            set.add(item);
        }
        return set;
    }

    /** The ids of the objects, in order; null gives an empty list. */
    public static List<String> asIdList(List<? extends IdObject> objects) {
        List<String> ids = new ArrayList<>();
        if (objects != null) {
            for (IdObject object : objects) {
                ids.add(object.getId());
            }
        }
        return ids;
    }
}
