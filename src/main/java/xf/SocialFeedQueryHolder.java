/*
 * Wraps a community feed query so it can travel in a Bundle. It marks itself as auto-loading and
 * paginated. A parcel keeps only the query's type parameter, and on reading a new query is built
 * from that type alone.
 */
package xf;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.community.query.SocialFeedQuery;

import app.query.BaseHolder;

/** A query of the community feed, loaded page by page; parcelled as its feed type. */
public class SocialFeedQueryHolder extends BaseHolder {
    private final SocialFeedQuery mQuery;

    public SocialFeedQueryHolder(SocialFeedQuery query) {
        mQuery = query;
        setAutoLoad(true);
        setPaginated(true);
    }

    protected SocialFeedQueryHolder(Parcel in) {
        // The base state is read first, matching writeToParcel, which writes it before the type
        // string.
        super(in);
        String type = in.readString();
        SocialFeedQuery.Builder builder = SocialFeedQuery.builder();
        // An unknown or null type string matches no value, so the rebuilt query has no type set.
        for (SocialFeedQuery.Type t : SocialFeedQuery.Type.values())
            if (t.mRawValue.equals(type)) builder.type(t);
        mQuery = builder.build();
    }

    public SocialFeedQuery getQuery() {
        return mQuery;
    }

    @Override
    public Type getType() {
        return Type.SOCIAL;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mQuery.getParameters().get("type"));
    }

    public static final Parcelable.Creator<SocialFeedQueryHolder> CREATOR = new Parcelable.Creator<SocialFeedQueryHolder>() {
        @Override
        public SocialFeedQueryHolder createFromParcel(Parcel in) {
            return new SocialFeedQueryHolder(in);
        }

        @Override
        public SocialFeedQueryHolder[] newArray(int size) {
            return new SocialFeedQueryHolder[size];
        }
    };
}
