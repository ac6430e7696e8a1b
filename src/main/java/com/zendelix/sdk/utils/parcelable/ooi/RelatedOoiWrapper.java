/*
 * Makes RelatedOoi parcelable: BundleUtils.put wraps each item of a list into one of these
 * wrappers, and getRelatedOois unwraps them in order through ParcelableUtils.asList. Each wrapper
 * writes a presence byte and then its item's JSON.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/** Parcels a RelatedOoi as its JSON. */
public class RelatedOoiWrapper extends BaseParcelableWrapper<RelatedOoi> {

    public static final Parcelable.Creator<RelatedOoiWrapper> CREATOR = new Parcelable.Creator<RelatedOoiWrapper>() {
        @Override
        public RelatedOoiWrapper createFromParcel(Parcel in) {
            return new RelatedOoiWrapper(in);
        }

        @Override
        public RelatedOoiWrapper[] newArray(int size) {
            return new RelatedOoiWrapper[size];
        }
    };

    public RelatedOoiWrapper(RelatedOoi value) {
        super(value);
    }

    private RelatedOoiWrapper(Parcel in) {
        super(in);
    }

    /**
     * Reads back the one JSON string; a failure becomes IllegalStateException.
     */
    @Override
    public RelatedOoi readParcel(Parcel parcel) {
        return readJson(parcel, RelatedOoi.class);
    }

    @Override
    public void writeParcel(RelatedOoi value, Parcel parcel, int flags) {
        writeJson(value, parcel);
    }
}
