/*
 * Moves an IdObject through a Parcel as a presence byte followed by its JSON from the shared
 * mapper. CREATOR hands the Parcel to the private constructor, and the base class calls readParcel
 * only when the byte marks a value.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/** Parcels an IdObject as its JSON. */
public class IdObjectWrapper extends BaseParcelableWrapper<IdObject> {

    public static final Parcelable.Creator<IdObjectWrapper> CREATOR = new Parcelable.Creator<IdObjectWrapper>() {
        @Override
        public IdObjectWrapper createFromParcel(Parcel in) {
            return new IdObjectWrapper(in);
        }

        @Override
        public IdObjectWrapper[] newArray(int size) {
            return new IdObjectWrapper[size];
        }
    };

    public IdObjectWrapper(IdObject value) {
        super(value);
    }

    private IdObjectWrapper(Parcel in) {
        super(in);
    }

    /**
     * Deserializes as IdObject; a mapper failure becomes IllegalStateException.
     */
    @Override
    public IdObject readParcel(Parcel parcel) {
        return readJson(parcel, IdObject.class);
    }

    @Override
    public void writeParcel(IdObject value, Parcel parcel, int flags) {
        writeJson(value, parcel);
    }
}
