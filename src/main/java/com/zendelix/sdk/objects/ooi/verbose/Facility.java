/*
 * Holds the detailed record of a facility, adding location, reachability, activities, touristic
 * ways, responsible persons, signpost and document data to the fields inherited from Ooi.
 * Instances have only final fields and are made only through Builder, which Jackson also uses when
 * reading JSON: each key named by a @JsonProperty goes to its setter, then build() runs. To change
 * an object, newBuilder() returns a Builder pre-filled from it, and build() yields a new Facility
 * while the original keeps its values. SignpostInfo and its Pole follow the same builder pattern,
 * nested one inside the other.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A facility (signpost, bench, ...) with the data its responsibles maintain.
 */
@JsonDeserialize(builder = Facility.Builder.class)
public class Facility extends Ooi implements OoiDetailed {

    private final String mLocationNumber;
    private final String mLocationLabel;
    private final PlatformDataObject mReachabilityType;
    private final List<Category> mActivities;
    private final List<PlatformDataObject> mTouristicWays;
    private final List<UserSnippet> mResponsiblePersons;
    private final Facility.SignpostInfo mSignpostInfo;
    private final List<Document> mDocuments;

    /**
     * Private, so Builder.build() is the only way to make a Facility; super(builder) lets Ooi take
     * the shared fields from the same builder before the facility fields below are read.
     */
    private Facility(Builder builder) {
        super(builder);
        mLocationNumber = builder.mLocationNumber;
        mLocationLabel = builder.mLocationLabel;
        mReachabilityType = builder.mReachabilityType;
        // Each list passes through CollectionUtils.safeCopy here, whereas setters such as
        // activities(...) store the caller's list as given, so whatever that helper guarantees
        // applies from build() on, not while the builder is being filled.
        mActivities = CollectionUtils.safeCopy(builder.mActivities);
        mTouristicWays = CollectionUtils.safeCopy(builder.mTouristicWays);
        mResponsiblePersons = CollectionUtils.safeCopy(builder.mResponsiblePersons);
        // SignpostInfo has only final fields and no setters, so the builder's instance is stored
        // as is rather than rebuilt.
        mSignpostInfo = builder.mSignpostInfo;
        mDocuments = CollectionUtils.safeCopy(builder.mDocuments);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLocationNumber() {
        return mLocationNumber;
    }

    public String getLocationLabel() {
        return mLocationLabel;
    }

    public PlatformDataObject getReachabilityType() {
        return mReachabilityType;
    }

    public List<Category> getActivities() {
        return mActivities;
    }

    public List<PlatformDataObject> getTouristicWays() {
        return mTouristicWays;
    }

    public List<UserSnippet> getResponsiblePersons() {
        return mResponsiblePersons;
    }

    public Facility.SignpostInfo getSignpostInfo() {
        return mSignpostInfo;
    }

    /**
     * Like the other list getters, this returns the list set in the constructor itself, not a
     * further copy per call.
     */
    public List<Document> getDocuments() {
        return mDocuments;
    }

    /**
     * The signpost data of a facility.
     */
    @JsonDeserialize(builder = SignpostInfo.Builder.class)
    public static class SignpostInfo {

        private final Facility.SignpostInfo.Pole mPole;

        private SignpostInfo(Builder builder) {
            mPole = builder.mPole;
        }

        public static Builder builder() {
            return new Builder();
        }

        public Facility.SignpostInfo.Pole getPole() {
            return mPole;
        }

        /**
         * The pole of a signpost; length and diameter in centimetres, 0 when unknown.
         */
        @JsonDeserialize(builder = Pole.Builder.class)
        public static class Pole {

            /**
             * The builder's int starts at 0, so a JSON object without a "length" or "diameter" key
             * yields 0, the value the class comment reads as unknown.
             */
            private final int mLength;
            private final int mDiameter;
            private final PlatformDataObject mPoleType;
            private final PlatformDataObject mMountingType;
            private final PlatformDataObject mFootingType;

            private Pole(Builder builder) {
                mLength = builder.mLength;
                mDiameter = builder.mDiameter;
                mPoleType = builder.mPoleType;
                mMountingType = builder.mMountingType;
                mFootingType = builder.mFootingType;
            }

            public static Builder builder() {
                return new Builder();
            }

            public int getLength() {
                return mLength;
            }

            public int getDiameter() {
                return mDiameter;
            }

            public PlatformDataObject getPoleType() {
                return mPoleType;
            }

            public PlatformDataObject getMountingType() {
                return mMountingType;
            }

            public PlatformDataObject getFootingType() {
                return mFootingType;
            }

            /**
             * Equality and hashing both go through OoiUtils, so Pole names no fields here; keep
             * the two overrides on the matching helper pair so that equal poles hash alike.
             */
            @Override
            public boolean equals(Object o) {
                return OoiUtils.fieldsEqual(this, o);
            }

            @Override
            public int hashCode() {
                return OoiUtils.fieldsHash(this);
            }

            /**
             * Starts a Builder holding every value of this pole; changing it and calling build()
             * gives a new Pole and leaves this one as it was.
             */
            public Builder newBuilder() {
                return new Builder(this);
            }

            /**
             * Builder of {@link Pole}.
             */
            public static final class Builder {

                private int mLength;
                private int mDiameter;
                private PlatformDataObject mPoleType;
                private PlatformDataObject mMountingType;
                private PlatformDataObject mFootingType;

                public Builder() {
                }

                /**
                 * Copies every field, so a rebuilt pole keeps what is not set again: a pole with
                 * length 300 and diameter 12, rebuilt after diameter(15), has length 300 and
                 * diameter 15.
                 */
                public Builder(Pole source) {
                    mLength = source.mLength;
                    mDiameter = source.mDiameter;
                    mPoleType = source.mPoleType;
                    mMountingType = source.mMountingType;
                    mFootingType = source.mFootingType;
                }

                /**
                 * The annotation names the JSON key Jackson matches to this setter, so renaming
                 * the method alone leaves the key "length" unchanged.
                 */
                @JsonProperty("length")
                public Builder length(int length) {
                    mLength = length;
                    return this;
                }

                @JsonProperty("diameter")
                public Builder diameter(int diameter) {
                    mDiameter = diameter;
                    return this;
                }

                @JsonProperty("poleType")
                public Builder poleType(PlatformDataObject poleType) {
                    mPoleType = poleType;
                    return this;
                }

                @JsonProperty("mountingType")
                public Builder mountingType(PlatformDataObject mountingType) {
                    mMountingType = mountingType;
                    return this;
                }

                @JsonProperty("footingType")
                public Builder footingType(PlatformDataObject footingType) {
                    mFootingType = footingType;
                    return this;
                }

                public Pole build() {
                    return new Pole(this);
                }
            }
        }

        /**
         * Like Pole, SignpostInfo leaves equality and hashing to the OoiUtils helpers.
         */
        @Override
        public boolean equals(Object o) {
            return OoiUtils.fieldsEqual(this, o);
        }

        @Override
        public int hashCode() {
            return OoiUtils.fieldsHash(this);
        }

        public Builder newBuilder() {
            return new Builder(this);
        }

        /**
         * Builder of {@link SignpostInfo}.
         */
        public static final class Builder {

            private Facility.SignpostInfo.Pole mPole;

            public Builder() {
            }

            /**
             * Takes the pole reference as is; Pole has only final fields, so source and builder
             * can share it.
             */
            public Builder(SignpostInfo source) {
                mPole = source.mPole;
            }

            @JsonProperty("pole")
            public Builder pole(Facility.SignpostInfo.Pole pole) {
                mPole = pole;
                return this;
            }

            public SignpostInfo build() {
                return new SignpostInfo(this);
            }
        }
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Because this is statically a Facility here, the call binds to handle(Facility) at
        // compile time; that double dispatch is how a visitor learns the concrete type.
        action.handle(this);
    }

    /**
     * The returned Builder starts from this facility's values, so only the fields set afterwards
     * differ in the object built from it.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Facility}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Facility> implements OoiDetailedBuilder<Builder, Facility> {

        private String mLocationNumber;
        private String mLocationLabel;
        private PlatformDataObject mReachabilityType;
        private List<Category> mActivities;
        private List<PlatformDataObject> mTouristicWays;
        private List<UserSnippet> mResponsiblePersons;
        private Facility.SignpostInfo mSignpostInfo;
        private List<Document> mDocuments;

        /**
         * A builder made this way, including the one Jackson creates, starts with type FACILITY.
         */
        public Builder() {
            type(OoiType.FACILITY);
        }

        /**
         * super(source) carries over the inherited fields; this constructor does not call type()
         * itself, so the copy's type is whatever that step sets. Lists pass through safeCopy here
         * as well as in the Facility constructor.
         */
        public Builder(Facility source) {
            super(source);
            mLocationNumber = source.mLocationNumber;
            mLocationLabel = source.mLocationLabel;
            mReachabilityType = source.mReachabilityType;
            mActivities = CollectionUtils.safeCopy(source.mActivities);
            mTouristicWays = CollectionUtils.safeCopy(source.mTouristicWays);
            mResponsiblePersons = CollectionUtils.safeCopy(source.mResponsiblePersons);
            mSignpostInfo = source.mSignpostInfo;
            mDocuments = CollectionUtils.safeCopy(source.mDocuments);
        }

        @JsonProperty("locationNumber")
        public Builder locationNumber(String locationNumber) {
            mLocationNumber = locationNumber;
            return this;
        }

        @JsonProperty("locationLabel")
        public Builder locationLabel(String locationLabel) {
            mLocationLabel = locationLabel;
            return this;
        }

        @JsonProperty("reachabilityType")
        public Builder reachabilityType(PlatformDataObject reachabilityType) {
            mReachabilityType = reachabilityType;
            return this;
        }

        @JsonProperty("activities")
        public Builder activities(List<Category> activities) {
            mActivities = activities;
            return this;
        }

        @JsonProperty("touristicWays")
        public Builder touristicWays(List<PlatformDataObject> touristicWays) {
            mTouristicWays = touristicWays;
            return this;
        }

        @JsonProperty("responsiblePersons")
        public Builder responsiblePersons(List<UserSnippet> responsiblePersons) {
            mResponsiblePersons = responsiblePersons;
            return this;
        }

        @JsonProperty("signpostInfo")
        public Builder signpostInfo(Facility.SignpostInfo signpostInfo) {
            mSignpostInfo = signpostInfo;
            return this;
        }

        @JsonProperty("documents")
        public Builder documents(List<Document> documents) {
            mDocuments = documents;
            return this;
        }

        /**
         * Returns this typed as the concrete Builder, which the generic OoiBaseBuilder<Builder,
         * Facility> needs so its inherited setters hand back this Builder in chains.
         */
        @Override
        public Builder self() {
            return this;
        }

        /**
         * Each call makes a new Facility from the builder's current state, so one builder can
         * produce several objects.
         */
        @Override
        public Facility build() {
            return new Facility(this);
        }
    }
}
