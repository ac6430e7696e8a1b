package com.zendelix.sdk.utils.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.ObjectMappers;

import java.io.IOException;

/**
 * Makes an SDK object Parcelable. A presence byte comes first, so a wrapper around null parcels
 * and comes back as a wrapper around null; subclasses write and read the value itself.
 */
public abstract class BaseParcelableWrapper<T> implements Parcelable {

    private final T mValue;

    public BaseParcelableWrapper(T value) {
        mValue = value;
    }

    protected BaseParcelableWrapper(Parcel in) {
        mValue = in.readByte() != 0 ? readParcel(in) : null;
    }

    public T value() {
        return mValue;
    }

    public abstract T readParcel(Parcel parcel);

    public abstract void writeParcel(T value, Parcel parcel, int flags);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mValue != null ? 1 : 0));
        if (mValue != null) {
            writeParcel(mValue, dest, flags);
        }
    }

    /** Writes the value as its JSON. */
    protected static void writeJson(Object value, Parcel parcel) {
        try {
            parcel.writeString(ObjectMappers.getSharedMapper().writeValueAsString(value));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot parcel " + value.getClass().getName(), e);
        }
    }

    /** Reads a value that writeJson wrote, as [type]. */
    protected static <V> V readJson(Parcel parcel, Class<V> type) {
        try {
            return ObjectMappers.getSharedMapper().readValue(parcel.readString(), type);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot unparcel " + type.getName(), e);
        }
    }
}
