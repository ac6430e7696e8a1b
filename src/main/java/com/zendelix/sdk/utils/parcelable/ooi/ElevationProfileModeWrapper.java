/*
 * Converts an ElevationProfileMode to and from an Android Parcel so it can travel inside a
 * Parcelable wrapper. writeParcel stores the name's raw value, three strings and an int, and
 * readParcel reads them back in that order and rebuilds the object through its builder. CREATOR
 * rebuilds wrappers via the private Parcel constructor.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.ElevationProfileMode;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class ElevationProfileModeWrapper extends BaseParcelableWrapper<ElevationProfileMode>
{

    public static final Parcelable.Creator<ElevationProfileModeWrapper> CREATOR = new Parcelable.Creator<ElevationProfileModeWrapper>()
    {
        @Override
        public ElevationProfileModeWrapper createFromParcel(Parcel in)
        {
            return new ElevationProfileModeWrapper(in);
        }

        @Override
        public ElevationProfileModeWrapper[] newArray(int size)
        {
            return new ElevationProfileModeWrapper[size];
        }
    };

    public ElevationProfileModeWrapper(ElevationProfileMode value)
    {
        super(value);
    }

    @Override
    public ElevationProfileMode readParcel(Parcel parcel)
    {
        // Reads must follow the write order below exactly, because a Parcel stores no field names:
        // name, helpKey, icon, title, then proLevel.
        ElevationProfileMode.Name name = ElevationProfileMode.Name.from(parcel.readString());
        String helpKey = parcel.readString();
        String icon = parcel.readString();
        String title = parcel.readString();
        int proLevel = parcel.readInt();

        return ElevationProfileMode.builder()
                .name(name)
                .helpKey(helpKey)
                .icon(icon)
                .title(title)
                .proLevel(proLevel)
                .build();
    }

    @Override
    public void writeParcel(ElevationProfileMode value, Parcel parcel, int flags)
    {
        // A missing name is written as a null string instead of being dereferenced; whatever raw
        // value is stored goes back through Name.from when read.
        parcel.writeString((value.getName() != null) ? value.getName().mRawValue : null);
        parcel.writeString(value.getHelpKey());
        parcel.writeString(value.getIcon());
        parcel.writeString(value.getTitle());
        parcel.writeInt(value.getProLevel());
    }

    private ElevationProfileModeWrapper(Parcel in)
    {
        super(in);
    }
}
