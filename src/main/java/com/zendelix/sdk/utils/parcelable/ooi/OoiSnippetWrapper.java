/*
 * Writes a snippet as a presence byte and then its JSON, and reads it back through CREATOR and the
 * private Parcel constructor. Because reading targets OoiSnippet.class, the value that comes back
 * can be an instance of a subclass.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/** Parcels any OoiSnippet (the JSON's type picks its class) as its JSON. */
public class OoiSnippetWrapper extends BaseParcelableWrapper<OoiSnippet> {

    public static final Parcelable.Creator<OoiSnippetWrapper> CREATOR = new Parcelable.Creator<OoiSnippetWrapper>() {
        @Override
        public OoiSnippetWrapper createFromParcel(Parcel in) {
            return new OoiSnippetWrapper(in);
        }

        @Override
        public OoiSnippetWrapper[] newArray(int size) {
            return new OoiSnippetWrapper[size];
        }
    };

    public OoiSnippetWrapper(OoiSnippet value) {
        super(value);
    }

    private OoiSnippetWrapper(Parcel in) {
        super(in);
    }

    /**
     * Has to read the same single string that writeParcel produced; a mapper error becomes
     * IllegalStateException.
     */
    @Override
    public OoiSnippet readParcel(Parcel parcel) {
        return readJson(parcel, OoiSnippet.class);
    }

    @Override
    public void writeParcel(OoiSnippet value, Parcel parcel, int flags) {
        writeJson(value, parcel);
    }
}
