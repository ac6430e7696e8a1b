/*
 * Makes an ApiLocation parcelable by storing it as a JSON string after the base class's presence
 * byte. CREATOR and the private Parcel constructor reverse this: the base class reads the byte and
 * calls readParcel only when a location was written.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/** Parcels an ApiLocation as its JSON. */
public class ApiLocationWrapper extends BaseParcelableWrapper<ApiLocation> {

    public static final Parcelable.Creator<ApiLocationWrapper> CREATOR = new Parcelable.Creator<ApiLocationWrapper>() {
        @Override
        public ApiLocationWrapper createFromParcel(Parcel in) {
            return new ApiLocationWrapper(in);
        }

        @Override
        public ApiLocationWrapper[] newArray(int size) {
            return new ApiLocationWrapper[size];
        }
    };

    public ApiLocationWrapper(ApiLocation value) {
        super(value);
    }

    private ApiLocationWrapper(Parcel in) {
        super(in);
    }

    /**
     * Maps the stored JSON back to an ApiLocation; a mapper failure becomes IllegalStateException.
     */
    @Override
    public ApiLocation readParcel(Parcel parcel) {
        return readJson(parcel, ApiLocation.class);
    }

    @Override
    public void writeParcel(ApiLocation value, Parcel parcel, int flags) {
        writeJson(value, parcel);
    }
}
