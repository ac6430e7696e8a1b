/*
 * Parcels a UserSnippet as a presence byte plus its JSON from the shared mapper. CREATOR rebuilds
 * it through the private Parcel constructor, where the base class reads the JSON only when the
 * byte is nonzero, so a null value stays null.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/** Parcels a UserSnippet as its JSON. */
public class UserSnippetWrapper extends BaseParcelableWrapper<UserSnippet> {

    public static final Parcelable.Creator<UserSnippetWrapper> CREATOR = new Parcelable.Creator<UserSnippetWrapper>() {
        @Override
        public UserSnippetWrapper createFromParcel(Parcel in) {
            return new UserSnippetWrapper(in);
        }

        @Override
        public UserSnippetWrapper[] newArray(int size) {
            return new UserSnippetWrapper[size];
        }
    };

    public UserSnippetWrapper(UserSnippet value) {
        super(value);
    }

    private UserSnippetWrapper(Parcel in) {
        super(in);
    }

    /**
     * Reads the JSON as UserSnippet; failures become IllegalStateException.
     */
    @Override
    public UserSnippet readParcel(Parcel parcel) {
        return readJson(parcel, UserSnippet.class);
    }

    @Override
    public void writeParcel(UserSnippet value, Parcel parcel, int flags) {
        writeJson(value, parcel);
    }
}
