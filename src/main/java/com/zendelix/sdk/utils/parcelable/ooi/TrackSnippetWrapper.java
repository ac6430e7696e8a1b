/*
 * Parcels a TrackSnippet as a presence byte followed by its JSON from the shared mapper. CREATOR
 * calls the private Parcel constructor, whose base class reads the byte and calls readParcel only
 * when a snippet was written, so a null snippet round-trips as null.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/** Parcels a TrackSnippet as its JSON. */
public class TrackSnippetWrapper extends BaseParcelableWrapper<TrackSnippet> {

    public static final Parcelable.Creator<TrackSnippetWrapper> CREATOR = new Parcelable.Creator<TrackSnippetWrapper>() {
        @Override
        public TrackSnippetWrapper createFromParcel(Parcel in) {
            return new TrackSnippetWrapper(in);
        }

        @Override
        public TrackSnippetWrapper[] newArray(int size) {
            return new TrackSnippetWrapper[size];
        }
    };

    public TrackSnippetWrapper(TrackSnippet value) {
        super(value);
    }

    private TrackSnippetWrapper(Parcel in) {
        super(in);
    }

    /**
     * Maps the JSON straight to TrackSnippet; a mapper error becomes IllegalStateException.
     */
    @Override
    public TrackSnippet readParcel(Parcel parcel) {
        return readJson(parcel, TrackSnippet.class);
    }

    @Override
    public void writeParcel(TrackSnippet value, Parcel parcel, int flags) {
        writeJson(value, parcel);
    }
}
