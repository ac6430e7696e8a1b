/*
 * Parcels a map of string keys to arbitrary values by writing a presence byte and then the whole
 * map as a single JSON string. CREATOR rebuilds it through the private Parcel constructor and
 * readParcel.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/** Parcels the i18n map of a content as its JSON. */
public class I18nWrapper extends BaseParcelableWrapper<Map<String, Object>> {

    public static final Parcelable.Creator<I18nWrapper> CREATOR = new Parcelable.Creator<I18nWrapper>() {
        @Override
        public I18nWrapper createFromParcel(Parcel in) {
            return new I18nWrapper(in);
        }

        @Override
        public I18nWrapper[] newArray(int size) {
            return new I18nWrapper[size];
        }
    };

    public I18nWrapper(Map<String, Object> value) {
        super(value);
    }

    private I18nWrapper(Parcel in) {
        super(in);
    }

    /**
     * Map.class carries no type arguments, hence the unchecked cast. Nested values come back as
     * the mapper's generic JSON types, not necessarily their original classes.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> readParcel(Parcel parcel) {
        return (Map<String, Object>) readJson(parcel, Map.class);
    }

    @Override
    public void writeParcel(Map<String, Object> value, Parcel parcel, int flags) {
        writeJson(value, parcel);
    }
}
