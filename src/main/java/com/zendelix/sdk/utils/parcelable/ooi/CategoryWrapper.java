/*
 * Wraps a Category for Bundles: BundleUtils.put stores a new CategoryWrapper, and getCategory
 * unwraps it with value(). Writing puts a presence byte and then the category's JSON. CREATOR
 * rebuilds through the private constructor, reading the JSON only when the byte is set.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/** Parcels a Category as its JSON. */
public class CategoryWrapper extends BaseParcelableWrapper<Category> {

    public static final Parcelable.Creator<CategoryWrapper> CREATOR = new Parcelable.Creator<CategoryWrapper>() {
        @Override
        public CategoryWrapper createFromParcel(Parcel in) {
            return new CategoryWrapper(in);
        }

        @Override
        public CategoryWrapper[] newArray(int size) {
            return new CategoryWrapper[size];
        }
    };

    public CategoryWrapper(Category value) {
        super(value);
    }

    private CategoryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Reads the one JSON string that writeParcel wrote.
     */
    @Override
    public Category readParcel(Parcel parcel) {
        return readJson(parcel, Category.class);
    }

    @Override
    public void writeParcel(Category value, Parcel parcel, int flags) {
        writeJson(value, parcel);
    }
}
