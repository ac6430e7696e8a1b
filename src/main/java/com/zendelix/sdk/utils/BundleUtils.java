package com.zendelix.sdk.utils;

import android.os.Bundle;
import android.os.Parcelable;

import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;
import com.zendelix.sdk.utils.parcelable.ooi.CategoryWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.RelatedOoiWrapper;

import java.util.ArrayList;
import java.util.List;

/** Puts SDK objects into Bundles through their parcel wrappers and takes them out again. */
public final class BundleUtils {

    private BundleUtils() {
    }

    public static void put(Bundle bundle, String key, Category category) {
        bundle.putParcelable(key, new CategoryWrapper(category));
    }

    /** The category stored under [key]; null without a bundle or entry. */
    public static Category getCategory(Bundle bundle, String key) {
        Parcelable wrapper = bundle != null ? bundle.getParcelable(key) : null;
        return wrapper instanceof CategoryWrapper ? ((CategoryWrapper) wrapper).value() : null;
    }

    public static void put(Bundle bundle, String key, List<RelatedOoi> relatedOois) {
        ArrayList<RelatedOoiWrapper> wrappers = new ArrayList<>();
        for (RelatedOoi relatedOoi : relatedOois) {
            wrappers.add(new RelatedOoiWrapper(relatedOoi));
        }
        bundle.putParcelableArrayList(key, wrappers);
    }

    /** The related contents stored under [key]; null without an entry. */
    public static List<RelatedOoi> getRelatedOois(Bundle bundle, String key) {
        ArrayList<RelatedOoiWrapper> wrappers = bundle.getParcelableArrayList(key);
        return wrappers == null ? null : ParcelableUtils.asList(wrappers.toArray(new RelatedOoiWrapper[0]));
    }
}
