/*
 * Lets a MapLegendTooltip travel in a Parcel or Bundle. The base writeToParcel writes a presence
 * byte, then writeParcel stores the tooltip as one JSON string from the shared mapper. CREATOR
 * rebuilds the wrapper through the private Parcel constructor, which reads that byte and, when it
 * is set, the JSON.
 */
package com.zendelix.sdk.utils.parcelable.legend;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.MapLegendTooltip;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/** Parcels a MapLegendTooltip as its JSON. */
public class MapLegendTooltipWrapper extends BaseParcelableWrapper<MapLegendTooltip> {

    public static final Parcelable.Creator<MapLegendTooltipWrapper> CREATOR = new Parcelable.Creator<MapLegendTooltipWrapper>() {
        @Override
        public MapLegendTooltipWrapper createFromParcel(Parcel in) {
            return new MapLegendTooltipWrapper(in);
        }

        @Override
        public MapLegendTooltipWrapper[] newArray(int size) {
            return new MapLegendTooltipWrapper[size];
        }
    };

    public MapLegendTooltipWrapper(MapLegendTooltip value) {
        super(value);
    }

    private MapLegendTooltipWrapper(Parcel in) {
        super(in);
    }

    /**
     * Reads back the single string that writeParcel wrote; malformed JSON surfaces as
     * IllegalStateException.
     */
    @Override
    public MapLegendTooltip readParcel(Parcel parcel) {
        return readJson(parcel, MapLegendTooltip.class);
    }

    @Override
    public void writeParcel(MapLegendTooltip value, Parcel parcel, int flags) {
        writeJson(value, parcel);
    }
}
