/*
 * Wraps a community user-recommendations query as a paged query of type SOCIAL. When parceling, it
 * writes the base fields, then the three paging switches, then the query with writeValue, and it
 * reads them back in that order.
 */
package app.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.community.query.UserRecommendationsQuery;

/** Paged user recommendations of the community. */
public class UserRecommendationsQueryHolder extends BaseHolder {
    private final UserRecommendationsQuery mQuery;

    public UserRecommendationsQueryHolder(UserRecommendationsQuery query) { mQuery = query; }

    protected UserRecommendationsQueryHolder(Parcel in) {
        super(in);
        // Runs after BaseHolder has read its fields; the cast expects the class that writeToParcel
        // wrote, rebuilt with that class's loader.
        mQuery = (UserRecommendationsQuery) in.readValue(UserRecommendationsQuery.class.getClassLoader());
    }

    public UserRecommendationsQuery getQuery() { return mQuery; }

    @Override
    public Type getType() { return Type.SOCIAL; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mQuery);
    }

    public static final Parcelable.Creator<UserRecommendationsQueryHolder> CREATOR = new Parcelable.Creator<UserRecommendationsQueryHolder>() {
        @Override public UserRecommendationsQueryHolder createFromParcel(Parcel in) { return new UserRecommendationsQueryHolder(in); }
        @Override public UserRecommendationsQueryHolder[] newArray(int size) { return new UserRecommendationsQueryHolder[size]; }
    };
}
