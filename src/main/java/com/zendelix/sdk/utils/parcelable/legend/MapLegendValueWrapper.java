/*
 * Carries a MapLegendValue through Parcels. The base class writes a presence byte, then this class
 * writes the value as JSON from the shared mapper. On the way back, CREATOR calls the private
 * Parcel constructor, the base class checks the byte, and readParcel maps the JSON back to a
 * MapLegendValue.
 */
package com.zendelix.sdk.utils.parcelable.legend;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.MapLegendValue;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/** Parcels a MapLegendValue as its JSON. */
public class MapLegendValueWrapper extends BaseParcelableWrapper<MapLegendValue> {

    public static final Parcelable.Creator<MapLegendValueWrapper> CREATOR = new Parcelable.Creator<MapLegendValueWrapper>() {
        @Override
        public MapLegendValueWrapper createFromParcel(Parcel in) {
            return new MapLegendValueWrapper(in);
        }

        @Override
        public MapLegendValueWrapper[] newArray(int size) {
            return new MapLegendValueWrapper[size];
        }
    };

    public MapLegendValueWrapper(MapLegendValue value) {
        super(value);
    }

    private MapLegendValueWrapper(Parcel in) {
        super(in);
    }

    /**
     * Must consume exactly the one string written by writeParcel; an unreadable string becomes
     * IllegalStateException.
     */
    @Override
    public MapLegendValue readParcel(Parcel parcel) {
        return readJson(parcel, MapLegendValue.class);
    }

    @Override
    public void writeParcel(MapLegendValue value, Parcel parcel, int flags) {
        writeJson(value, parcel);
    }
}
