/*
 * Holds a fixed set of twenty-three integer counters read from JSON through Stats.Builder, which
 * Jackson fills by calling the builder's annotated setters, one per JSON key, and then build().
 * Every counter is a primitive int, so a key absent from the input or a setter never called leaves
 * 0 rather than null, and nothing checks range or sign. Instances are immutable once built.
 * newBuilder() copies all counters into a fresh builder so a caller can change a few and build a
 * new Stats while the original stays unchanged.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Various numbers and statistics
 */
@JsonDeserialize(builder = Stats.Builder.class)
public class Stats {

    /**
     * Counters are final and set only by the private constructor from a Builder. None is checked
     * against another, so a published count such as mPublishedToursCount may exceed its total
     * mToursCount if the input says so.
     */
    private final int mActiveAuthorsCount;
    private final int mCommentsCount;
    private final int mConditionsCount;
    /**
     * Field names mirror the builder's fields one to one, which the copy constructor and the
     * private constructor rely on when they assign by name.
     */
    private final int mFacilityLocationsCount;
    private final int mFacilityTasksCount;
    private final int mFollowersCount;
    private final int mFollowingCount;
    private final int mImagesCount;
    private final int mListsCount;
    private final int mPlansCount;
    private final int mPoisCount;
    private final int mPublishedCommentsCount;
    private final int mPublishedConditionsCount;
    private final int mPublishedHutsCount;
    private final int mPublishedListsCount;
    private final int mPublishedLodgingsCount;
    private final int mPublishedPoisCount;
    private final int mPublishedToursCount;
    private final int mPublishedTracksCount;
    private final int mStarredListsCount;
    private final int mToursCount;
    private final int mTracksCount;
    /**
     * Set from the JSON key openTasksCount. A new counter must be added here, in the builder
     * fields, in both the copy constructor and the private constructor, and as a getter and a
     * setter, or it will silently stay 0.
     */
    private final int mOpenTasksCount;

    /**
     * Returns a new {@link Stats.Builder} instance
     */
    public static Builder builder() {
        // Starts a builder with every counter at 0; only counters whose setters are called change
        // from that default.
        return new Builder();
    }

    /**
     * Count of active authors count
     */
    public int getActiveAuthorsCount() {
        // Each getter returns the stored int as is, with no derivation, so a value of 0 cannot
        // tell an absent key from an actual zero.
        return mActiveAuthorsCount;
    }

    /**
     * Count of comments
     */
    public int getCommentsCount() {
        return mCommentsCount;
    }

    /**
     * Count of conditions
     */
    public int getConditionsCount() {
        return mConditionsCount;
    }

    /**
     * Count of facility locations count
     */
    public int getFacilityLocationsCount() {
        return mFacilityLocationsCount;
    }

    /**
     * Count of facility tasks count
     */
    public int getFacilityTasksCount() {
        return mFacilityTasksCount;
    }

    /**
     * Count of followers
     */
    public int getFollowersCount() {
        return mFollowersCount;
    }

    /**
     * Count of users being followed
     */
    public int getFollowingCount() {
        return mFollowingCount;
    }

    /**
     * Count of images
     */
    public int getImagesCount() {
        return mImagesCount;
    }

    /**
     * Count of lists
     */
    public int getListsCount() {
        return mListsCount;
    }

    /**
     * Count of plans
     */
    public int getPlansCount() {
        return mPlansCount;
    }

    /**
     * Count of POIs
     */
    public int getPoisCount() {
        return mPoisCount;
    }

    /**
     * Count of published comments
     */
    public int getPublishedCommentsCount() {
        // Published counts come from their own JSON keys and are not derived from the matching
        // totals. For example, getCommentsCount() 10 with getPublishedCommentsCount() 12 is stored
        // unchanged.
        return mPublishedCommentsCount;
    }

    /**
     * Count of published conditions
     */
    public int getPublishedConditionsCount() {
        return mPublishedConditionsCount;
    }

    /**
     * Count of published huts
     */
    public int getPublishedHutsCount() {
        return mPublishedHutsCount;
    }

    /**
     * Count of published lists
     */
    public int getPublishedListsCount() {
        return mPublishedListsCount;
    }

    /**
     * Count of published lodgings
     */
    public int getPublishedLodgingsCount() {
        return mPublishedLodgingsCount;
    }

    /**
     * Count of published POIs
     */
    public int getPublishedPoisCount() {
        return mPublishedPoisCount;
    }

    /**
     * Count of published tours
     */
    public int getPublishedToursCount() {
        return mPublishedToursCount;
    }

    /**
     * Count of published tracks
     */
    public int getPublishedTracksCount() {
        return mPublishedTracksCount;
    }

    /**
     * Count of starred lists
     */
    public int getStarredListsCount() {
        return mStarredListsCount;
    }

    /**
     * Count of tours
     */
    public int getToursCount() {
        return mToursCount;
    }

    /**
     * Count of tracks
     */
    public int getTracksCount() {
        return mTracksCount;
    }

    /**
     * Count of open tasks
     */
    public int getOpenTasksCount() {
        // Returns the value set by openTasksCount(...) or copied by newBuilder(), and 0 when
        // neither happened.
        return mOpenTasksCount;
    }

    /**
     * Returns a new builder instance based on this instance
     *
     * @return a new builder instance
     */
    public Builder newBuilder() {
        // The returned builder holds copies of all counters, so its setters never change this
        // instance. For example, stats.newBuilder().toursCount(5).build() yields a new Stats with
        // toursCount 5 and every other counter equal to this one's.
        return new Builder(this);
    }

    /**
     * {@link Stats} builder.
     */
    @SuppressWarnings({"NullableProblems", "unused"})
    public static final class Builder {

        // Mutable mirror of the outer counters. Each field starts at 0 and is overwritten by its
        // setter, and the last call wins when a setter runs more than once.
        private int mActiveAuthorsCount;
        private int mCommentsCount;
        private int mConditionsCount;
        private int mFacilityLocationsCount;
        private int mFacilityTasksCount;
        private int mFollowersCount;
        private int mFollowingCount;
        private int mImagesCount;
        private int mListsCount;
        private int mPlansCount;
        private int mPoisCount;
        private int mPublishedCommentsCount;
        private int mPublishedConditionsCount;
        private int mPublishedHutsCount;
        private int mPublishedListsCount;
        private int mPublishedLodgingsCount;
        private int mPublishedPoisCount;
        private int mPublishedToursCount;
        private int mPublishedTracksCount;
        private int mStarredListsCount;
        private int mToursCount;
        private int mTracksCount;
        private int mOpenTasksCount;

        // No-argument constructor that Jackson uses when it deserializes Stats through this
        // builder.
        public Builder() {
        }

        // Copies every counter of the given Stats field by field. stats must be non-null, since
        // reading its first field throws NullPointerException on null.
        public Builder(Stats stats) {
            this.mActiveAuthorsCount = stats.mActiveAuthorsCount;
            this.mCommentsCount = stats.mCommentsCount;
            this.mConditionsCount = stats.mConditionsCount;
            this.mFacilityLocationsCount = stats.mFacilityLocationsCount;
            this.mFacilityTasksCount = stats.mFacilityTasksCount;
            this.mFollowersCount = stats.mFollowersCount;
            this.mFollowingCount = stats.mFollowingCount;
            this.mImagesCount = stats.mImagesCount;
            this.mListsCount = stats.mListsCount;
            this.mPlansCount = stats.mPlansCount;
            this.mPoisCount = stats.mPoisCount;
            this.mPublishedCommentsCount = stats.mPublishedCommentsCount;
            this.mPublishedConditionsCount = stats.mPublishedConditionsCount;
            this.mPublishedHutsCount = stats.mPublishedHutsCount;
            this.mPublishedListsCount = stats.mPublishedListsCount;
            this.mPublishedLodgingsCount = stats.mPublishedLodgingsCount;
            this.mPublishedPoisCount = stats.mPublishedPoisCount;
            this.mPublishedToursCount = stats.mPublishedToursCount;
            this.mPublishedTracksCount = stats.mPublishedTracksCount;
            this.mStarredListsCount = stats.mStarredListsCount;
            this.mToursCount = stats.mToursCount;
            this.mTracksCount = stats.mTracksCount;
            this.mOpenTasksCount = stats.mOpenTasksCount;
        }

        // Each setter stores its argument without checks and returns this builder so calls chain.
        // The @JsonProperty value is the JSON key Jackson maps to it, so renaming the method
        // leaves deserialization unchanged, but changing the annotation value changes which key is
        // read.
        @JsonProperty("activeAuthorsCount")
        public Stats.Builder activeAuthorsCount(int activeAuthorsCount) {
            this.mActiveAuthorsCount = activeAuthorsCount;
            return this;
        }

        @JsonProperty("commentsCount")
        public Stats.Builder commentsCount(int commentsCount) {
            // With input {"commentsCount": 7}, Jackson calls only this setter, so the built Stats
            // reports 7 comments and 0 for every other counter.
            this.mCommentsCount = commentsCount;
            return this;
        }

        @JsonProperty("conditionsCount")
        public Stats.Builder conditionsCount(int conditionsCount) {
            this.mConditionsCount = conditionsCount;
            return this;
        }

        @JsonProperty("facilityLocationsCount")
        public Stats.Builder facilityLocationsCount(int facilityLocationsCount) {
            this.mFacilityLocationsCount = facilityLocationsCount;
            return this;
        }

        @JsonProperty("facilityTasksCount")
        public Stats.Builder facilityTasksCount(int facilityTasksCount) {
            this.mFacilityTasksCount = facilityTasksCount;
            return this;
        }

        @JsonProperty("followersCount")
        public Stats.Builder followersCount(int followersCount) {
            this.mFollowersCount = followersCount;
            return this;
        }

        @JsonProperty("followingCount")
        public Stats.Builder followingCount(int followingCount) {
            this.mFollowingCount = followingCount;
            return this;
        }

        @JsonProperty("imagesCount")
        public Stats.Builder imagesCount(int imagesCount) {
            this.mImagesCount = imagesCount;
            return this;
        }

        @JsonProperty("listsCount")
        public Stats.Builder listsCount(int listsCount) {
            this.mListsCount = listsCount;
            return this;
        }

        @JsonProperty("plansCount")
        public Stats.Builder plansCount(int plansCount) {
            this.mPlansCount = plansCount;
            return this;
        }

        @JsonProperty("poisCount")
        public Stats.Builder poisCount(int poisCount) {
            this.mPoisCount = poisCount;
            return this;
        }

        @JsonProperty("publishedCommentsCount")
        public Stats.Builder publishedCommentsCount(int publishedCommentsCount) {
            this.mPublishedCommentsCount = publishedCommentsCount;
            return this;
        }

        @JsonProperty("publishedConditionsCount")
        public Stats.Builder publishedConditionsCount(int publishedConditionsCount) {
            this.mPublishedConditionsCount = publishedConditionsCount;
            return this;
        }

        @JsonProperty("publishedHutsCount")
        public Stats.Builder publishedHutsCount(int publishedHutsCount) {
            this.mPublishedHutsCount = publishedHutsCount;
            return this;
        }

        @JsonProperty("publishedListsCount")
        public Stats.Builder publishedListsCount(int publishedListsCount) {
            this.mPublishedListsCount = publishedListsCount;
            return this;
        }

        @JsonProperty("publishedLodgingsCount")
        public Stats.Builder publishedLodgingsCount(int publishedLodgingsCount) {
            this.mPublishedLodgingsCount = publishedLodgingsCount;
            return this;
        }

        @JsonProperty("publishedPoisCount")
        public Stats.Builder publishedPoisCount(int publishedPoisCount) {
            this.mPublishedPoisCount = publishedPoisCount;
            return this;
        }

        @JsonProperty("publishedToursCount")
        public Stats.Builder publishedToursCount(int publishedToursCount) {
            this.mPublishedToursCount = publishedToursCount;
            return this;
        }

        @JsonProperty("publishedTracksCount")
        public Stats.Builder publishedTracksCount(int publishedTracksCount) {
            this.mPublishedTracksCount = publishedTracksCount;
            return this;
        }

        @JsonProperty("starredListsCount")
        public Stats.Builder starredListsCount(int starredListsCount) {
            this.mStarredListsCount = starredListsCount;
            return this;
        }

        @JsonProperty("toursCount")
        public Stats.Builder toursCount(int toursCount) {
            this.mToursCount = toursCount;
            return this;
        }

        @JsonProperty("tracksCount")
        public Stats.Builder tracksCount(int tracksCount) {
            this.mTracksCount = tracksCount;
            return this;
        }

        // Jackson calls this only when the key openTasksCount is present, so input without that
        // key builds a Stats whose getOpenTasksCount() returns 0.
        @JsonProperty("openTasksCount")
        public Stats.Builder openTasksCount(int openTasksCount) {
            this.mOpenTasksCount = openTasksCount;
            return this;
        }

        /**
         * Returns a {@link Stats} built from the parameters previously set.
         *
         * @return a {@link Stats} built with parameters of this {@link Stats.Builder}
         */
        public Stats build() {
            // Can be called more than once. Each call makes a new Stats from the builder's current
            // counters, and later setter calls do not affect instances already built.
            return new Stats(this);
        }
    }

    /**
     * Copies each builder counter into the final fields; since they are primitives, the built
     * Stats shares no state with the builder.
     */
    private Stats(Builder builder) {
        this.mActiveAuthorsCount = builder.mActiveAuthorsCount;
        this.mCommentsCount = builder.mCommentsCount;
        this.mConditionsCount = builder.mConditionsCount;
        this.mFacilityLocationsCount = builder.mFacilityLocationsCount;
        this.mFacilityTasksCount = builder.mFacilityTasksCount;
        this.mFollowersCount = builder.mFollowersCount;
        this.mFollowingCount = builder.mFollowingCount;
        this.mImagesCount = builder.mImagesCount;
        this.mListsCount = builder.mListsCount;
        this.mPlansCount = builder.mPlansCount;
        this.mPoisCount = builder.mPoisCount;
        this.mPublishedCommentsCount = builder.mPublishedCommentsCount;
        this.mPublishedConditionsCount = builder.mPublishedConditionsCount;
        this.mPublishedHutsCount = builder.mPublishedHutsCount;
        this.mPublishedListsCount = builder.mPublishedListsCount;
        this.mPublishedLodgingsCount = builder.mPublishedLodgingsCount;
        this.mPublishedPoisCount = builder.mPublishedPoisCount;
        this.mPublishedToursCount = builder.mPublishedToursCount;
        this.mPublishedTracksCount = builder.mPublishedTracksCount;
        this.mStarredListsCount = builder.mStarredListsCount;
        this.mToursCount = builder.mToursCount;
        this.mTracksCount = builder.mTracksCount;
        this.mOpenTasksCount = builder.mOpenTasksCount;
    }

}
