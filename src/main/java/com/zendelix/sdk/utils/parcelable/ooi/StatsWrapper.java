/*
 * Moves a Stats object through an Android Parcel as 23 plain ints, one per counter. writeParcel
 * emits the counters in a fixed sequence, and readParcel consumes them in the same sequence before
 * handing them to the Stats builder. The two methods therefore form one format and must be edited
 * together. CREATOR is the entry point Android uses to turn a parcel back into a wrapper, and it
 * does so through the private Parcel constructor.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class StatsWrapper extends BaseParcelableWrapper<Stats>
{

    /**
     * Android looks this static field up by name when unparcelling, so it must stay public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator<StatsWrapper> CREATOR = new Parcelable.Creator<StatsWrapper>()
    {
        @Override
        public StatsWrapper createFromParcel(Parcel in)
        {
            return new StatsWrapper(in);
        }

        @Override
        public StatsWrapper[] newArray(int size)
        {
            return new StatsWrapper[size];
        }
    };

    public StatsWrapper(Stats value)
    {
        super(value);
    }

    /**
     * Returns 0 because only ints are written, so the parcel carries no file descriptors that
     * would need the CONTENTS_FILE_DESCRIPTOR bit.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public Stats readParcel(Parcel parcel)
    {
        // Each readInt takes the next int in write order. If writeParcel gained a counter right
        // after activeAuthorsCount without a matching read here, commentsCount would receive that
        // new value, conditionsCount would receive the old commentsCount, and every later counter
        // would be shifted the same way.
        int activeAuthorsCount = parcel.readInt();
        int commentsCount = parcel.readInt();
        int conditionsCount = parcel.readInt();
        int facilityLocationsCount = parcel.readInt();
        int facilityTasksCount = parcel.readInt();
        int followersCount = parcel.readInt();
        int followingCount = parcel.readInt();
        int imagesCount = parcel.readInt();
        int listsCount = parcel.readInt();
        int plansCount = parcel.readInt();
        int poisCount = parcel.readInt();
        int publishedCommentsCount = parcel.readInt();
        int publishedConditionsCount = parcel.readInt();
        int publishedHutsCount = parcel.readInt();
        int publishedListsCount = parcel.readInt();
        int publishedLodgingsCount = parcel.readInt();
        int publishedPoisCount = parcel.readInt();
        int publishedToursCount = parcel.readInt();
        int publishedTracksCount = parcel.readInt();
        int starredListsCount = parcel.readInt();
        int toursCount = parcel.readInt();
        int tracksCount = parcel.readInt();
        int openTasksCount = parcel.readInt();

        // Only the read order above is tied to the parcel format; this chain just assigns each
        // local to the builder field of the same name.
        return Stats.builder()
                .activeAuthorsCount(activeAuthorsCount)
                .commentsCount(commentsCount)
                .conditionsCount(conditionsCount)
                .facilityLocationsCount(facilityLocationsCount)
                .facilityTasksCount(facilityTasksCount)
                .followersCount(followersCount)
                .followingCount(followingCount)
                .imagesCount(imagesCount)
                .listsCount(listsCount)
                .plansCount(plansCount)
                .poisCount(poisCount)
                .publishedCommentsCount(publishedCommentsCount)
                .publishedConditionsCount(publishedConditionsCount)
                .publishedHutsCount(publishedHutsCount)
                .publishedListsCount(publishedListsCount)
                .publishedLodgingsCount(publishedLodgingsCount)
                .publishedPoisCount(publishedPoisCount)
                .publishedToursCount(publishedToursCount)
                .publishedTracksCount(publishedTracksCount)
                .starredListsCount(starredListsCount)
                .toursCount(toursCount)
                .tracksCount(tracksCount)
                .openTasksCount(openTasksCount)
                .build();
    }

    /**
     * Writes the 23 counters in exactly the order readParcel reads them, so a new counter must go
     * at the same position in both methods. flags goes unused because no nested Parcelables are
     * written.
     */
    @Override
    public void writeParcel(Stats value, Parcel parcel, int flags)
    {
        parcel.writeInt(value.getActiveAuthorsCount());
        parcel.writeInt(value.getCommentsCount());
        parcel.writeInt(value.getConditionsCount());
        parcel.writeInt(value.getFacilityLocationsCount());
        parcel.writeInt(value.getFacilityTasksCount());
        parcel.writeInt(value.getFollowersCount());
        parcel.writeInt(value.getFollowingCount());
        parcel.writeInt(value.getImagesCount());
        parcel.writeInt(value.getListsCount());
        parcel.writeInt(value.getPlansCount());
        parcel.writeInt(value.getPoisCount());
        parcel.writeInt(value.getPublishedCommentsCount());
        parcel.writeInt(value.getPublishedConditionsCount());
        parcel.writeInt(value.getPublishedHutsCount());
        parcel.writeInt(value.getPublishedListsCount());
        parcel.writeInt(value.getPublishedLodgingsCount());
        parcel.writeInt(value.getPublishedPoisCount());
        parcel.writeInt(value.getPublishedToursCount());
        parcel.writeInt(value.getPublishedTracksCount());
        parcel.writeInt(value.getStarredListsCount());
        parcel.writeInt(value.getToursCount());
        parcel.writeInt(value.getTracksCount());
        parcel.writeInt(value.getOpenTasksCount());
    }

    /**
     * Used only by CREATOR; the parcel is handed to the base class rather than read here.
     */
    private StatsWrapper(Parcel in)
    {
        super(in);
    }
}
