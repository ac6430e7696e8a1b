package hg;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.filter.FilterQueryX;

import query.FilterQueryHolder;

/** A filter search against the backend: the same filter query the lists and the map search hold. */
public class FilterQuery2 extends FilterQueryHolder {
    public FilterQuery2(FilterQueryX filterQuery) {
        super(filterQuery);
    }

    protected FilterQuery2(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<FilterQuery2> CREATOR = new Parcelable.Creator<FilterQuery2>() {
        @Override public FilterQuery2 createFromParcel(Parcel in) { return new FilterQuery2(in); }
        @Override public FilterQuery2[] newArray(int size) { return new FilterQuery2[size]; }
    };
}
