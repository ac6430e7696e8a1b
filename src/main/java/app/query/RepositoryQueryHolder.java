/*
 * Wraps a repository query as a query of type REPOSITORY_QUERY. It parcels the query with
 * writeValue after the base fields and reads it back with readValue and a cast.
 */
package app.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.RepositoryQuery;

/** A query on the local repositories (baskets, tracks, ...). */
public class RepositoryQueryHolder extends Query {
    private final RepositoryQuery mRepositoryQuery;

    public RepositoryQueryHolder(RepositoryQuery repositoryQuery) { mRepositoryQuery = repositoryQuery; }

    protected RepositoryQueryHolder(Parcel in) {
        super(in);
        // readValue needs the query class's loader to rebuild the object. It must run after the
        // base fields, matching the order in writeToParcel, or the fields shift.
        mRepositoryQuery = (RepositoryQuery) in.readValue(RepositoryQuery.class.getClassLoader());
    }

    public RepositoryQuery getRepositoryQuery() { return mRepositoryQuery; }

    @Override
    public Type getType() { return Type.REPOSITORY_QUERY; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mRepositoryQuery);
    }

    public static final Parcelable.Creator<RepositoryQueryHolder> CREATOR = new Parcelable.Creator<RepositoryQueryHolder>() {
        @Override public RepositoryQueryHolder createFromParcel(Parcel in) { return new RepositoryQueryHolder(in); }
        @Override public RepositoryQueryHolder[] newArray(int size) { return new RepositoryQueryHolder[size]; }
    };
}
