/*
 * Turns a Meta into a presence byte plus one JSON string when parcelled. CREATOR reverses this
 * through the private Parcel constructor, which leaves the value null when the byte is zero.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/** Parcels a Meta as its JSON. */
public class MetaWrapper extends BaseParcelableWrapper<Meta> {

    public static final Parcelable.Creator<MetaWrapper> CREATOR = new Parcelable.Creator<MetaWrapper>() {
        @Override
        public MetaWrapper createFromParcel(Parcel in) {
            return new MetaWrapper(in);
        }

        @Override
        public MetaWrapper[] newArray(int size) {
            return new MetaWrapper[size];
        }
    };

    public MetaWrapper(Meta value) {
        super(value);
    }

    private MetaWrapper(Parcel in) {
        super(in);
    }

    /**
     * Reads the JSON back as Meta; errors become IllegalStateException.
     */
    @Override
    public Meta readParcel(Parcel parcel) {
        return readJson(parcel, Meta.class);
    }

    @Override
    public void writeParcel(Meta value, Parcel parcel, int flags) {
        writeJson(value, parcel);
    }
}
