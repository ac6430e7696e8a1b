/*
 * Moves a MapLegendBlock through an Android Parcel. writeParcel writes each field in a fixed order
 * and readParcel reads them back in that same order, then rebuilds the block with its builder.
 * Enum fields travel as their raw strings. The tooltip and each legend value pass through their
 * own wrapper classes. CREATOR lets the platform rebuild a wrapper from a parcel through the
 * Parcel constructor.
 */
package com.zendelix.sdk.utils.parcelable.legend;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.MapLegendBlock;
import com.zendelix.sdk.objects.ooi.MapLegendTooltip;
import com.zendelix.sdk.objects.ooi.MapLegendValue;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

/**
 * Wrapper for {@link MapLegendBlock}
 */
public class MapLegendBlockWrapper extends BaseParcelableWrapper<MapLegendBlock> {

    public static final Parcelable.Creator<MapLegendBlockWrapper> CREATOR = new Parcelable.Creator<MapLegendBlockWrapper>() {
        @Override
        public MapLegendBlockWrapper createFromParcel(Parcel source) {
            return new MapLegendBlockWrapper(source);
        }

        @Override
        public MapLegendBlockWrapper[] newArray(int size) {
            return new MapLegendBlockWrapper[size];
        }
    };

    public MapLegendBlockWrapper(MapLegendBlock wrappedObject) {
        super(wrappedObject);
    }

    public MapLegendBlockWrapper(Parcel source) {
        super(source);
    }

    @Override
    public MapLegendBlock readParcel(Parcel parcel) {
        // Each read must match the order of the writes in writeParcel; a change in one method
        // without the other shifts every later field.
        final String name = parcel.readString();
        // The raw string written for the type, which may be null, is turned back into the enum by
        // Type.from.
        final MapLegendBlock.Type type = MapLegendBlock.Type.from(parcel.readString());
        final MapLegendBlock.Display display = MapLegendBlock.Display.from(parcel.readString());
        // writeParcel always writes a wrapper object, even for a null tooltip, so value() is
        // called on a non-null wrapper.
        final MapLegendTooltip tooltip = parcel.<MapLegendTooltipWrapper>readParcelable(MapLegendTooltip.class.getClassLoader()).value();
        final String icon = parcel.readString();
        final String title = parcel.readString();
        final String unit = parcel.readString();
        final int digits = parcel.readInt();
        // The typed array is rebuilt with the value wrapper's CREATOR and then turned into a list.
        final List<MapLegendValue> valuesList = ParcelableUtils.asList(parcel.createTypedArray(MapLegendValueWrapper.CREATOR));

        return MapLegendBlock
                .builder()
                .name(name)
                .type(type)
                .display(display)
                .tooltip(tooltip)
                .icon(icon)
                .title(title)
                .unit(unit)
                .digits(digits)
                .values(valuesList)
                .build();
    }

    @Override
    public void writeParcel(MapLegendBlock object, Parcel dest, int flags) {
        dest.writeString(object.getName());
        // A null type is written as a null string so the read side stays aligned.
        dest.writeString(object.getType() != null ? object.getType().mRawValue : null);
        dest.writeString(object.getDisplay() != null ? object.getDisplay().mRawValue : null);
        dest.writeParcelable(new MapLegendTooltipWrapper(object.getTooltip()), flags);
        dest.writeString(object.getIcon());
        dest.writeString(object.getTitle());
        dest.writeString(object.getUnit());
        dest.writeInt(object.getDigits());

        // Each value is wrapped into an array of that size; three values give a three-element
        // array, which createTypedArray reads back on the other side.
        final int valuesCount = object.getValues().size();
        final MapLegendValueWrapper[] array = new MapLegendValueWrapper[valuesCount];
        for (int i = 0; i < valuesCount; i++) {
            array[i] = new MapLegendValueWrapper(object.getValues().get(i));
        }
        dest.writeTypedArray(array, flags);
    }
}
