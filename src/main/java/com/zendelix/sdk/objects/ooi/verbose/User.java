/*
 * Models a community user in full: the UserSnippet fields plus membership, account settings,
 * stats, regions, country, outdoor qualifications, contact, connected accounts and logon
 * organizations. User and its nested Membership, AccountSettings and Contact types are immutable
 * and are made only through their own builders, which Jackson also uses to read JSON by calling
 * the setters named by @JsonProperty and then build(). Every builder has a copy constructor, so a
 * changed user is made from newBuilder(), edited and rebuilt. The no-arg User builder presets type
 * USER, and apply passes the user to an OoiDetailedAction.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.objects.ooi.TranslationPreference;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A community user with profile, membership and settings.
 */
@JsonDeserialize(builder = User.Builder.class)
public class User extends UserSnippet implements OoiDetailed {

    /**
     * Membership, account settings and contact are nested value types of this class; stats,
     * regions, country, qualifications and logon organizations come from shared OOI types.
     */
    private final User.Membership mMembership;
    private final User.AccountSettings mAccountSettings;
    private final Stats mStats;
    private final List<RelatedRegion> mRegions;
    private final RelatedOoi mCountry;
    private final List<Category> mOutdoorQualifications;
    private final User.Contact mContact;
    /**
     * Connected accounts are plain strings; this class gives them no further structure.
     */
    private final List<String> mConnectedAccounts;
    private final List<LogonOrganization> mLogonOrganizations;

    /**
     * Runs the UserSnippet constructor first, then takes the nine fields from the builder: the
     * five single objects by reference and the four lists through CollectionUtils.safeCopy. For
     * example, a builder with regions set and connectedAccounts never set passes both to safeCopy,
     * and whatever it returns for null is what getConnectedAccounts later yields.
     */
    private User(Builder builder) {
        super(builder);
        mMembership = builder.mMembership;
        mAccountSettings = builder.mAccountSettings;
        mStats = builder.mStats;
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mCountry = builder.mCountry;
        mOutdoorQualifications = CollectionUtils.safeCopy(builder.mOutdoorQualifications);
        mContact = builder.mContact;
        mConnectedAccounts = CollectionUtils.safeCopy(builder.mConnectedAccounts);
        mLogonOrganizations = CollectionUtils.safeCopy(builder.mLogonOrganizations);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Null when the JSON had no membership key or the builder never set one, since no default is
     * applied.
     */
    public User.Membership getMembership() {
        return mMembership;
    }

    public User.AccountSettings getAccountSettings() {
        return mAccountSettings;
    }

    public Stats getStats() {
        return mStats;
    }

    /**
     * Returns the stored list itself; the same reference comes back on every call.
     */
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    public RelatedOoi getCountry() {
        return mCountry;
    }

    public List<Category> getOutdoorQualifications() {
        return mOutdoorQualifications;
    }

    public User.Contact getContact() {
        return mContact;
    }

    public List<String> getConnectedAccounts() {
        return mConnectedAccounts;
    }

    public List<LogonOrganization> getLogonOrganizations() {
        return mLogonOrganizations;
    }

    /**
     * The subscription of a user; level is the pro level it unlocks.
     */
    @JsonDeserialize(builder = Membership.Builder.class)
    public static class Membership {

        /**
         * Title, level, pro flag and subscription names of the membership, all final and set only
         * from a Builder.
         */
        private final String mTitle;
        /**
         * Primitive, so a missing level reads as 0 rather than null, just as a missing proUser
         * reads as false.
         */
        private final int mLevel;
        private final boolean mProUser;
        private final List<String> mSubscriptions;

        /**
         * Scalar fields are taken as they are; the subscription list goes through
         * CollectionUtils.safeCopy, as in the User constructor.
         */
        private Membership(Builder builder) {
            mTitle = builder.mTitle;
            mLevel = builder.mLevel;
            mProUser = builder.mProUser;
            mSubscriptions = CollectionUtils.safeCopy(builder.mSubscriptions);
        }

        public static Builder builder() {
            return new Builder();
        }

        public String getTitle() {
            return mTitle;
        }

        public int getLevel() {
            return mLevel;
        }

        public boolean isProUser() {
            return mProUser;
        }

        public List<String> getSubscriptions() {
            return mSubscriptions;
        }

        /**
         * Delegates to OoiUtils.fieldsEqual, paired with OoiUtils.fieldsHash in hashCode; the two
         * must change together to keep equal memberships hashing alike.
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
         * Seeds a Builder with this membership's values, the way to get a changed membership since
         * the fields are final.
         */
        public Builder newBuilder() {
            return new Builder(this);
        }

        /**
         * Builder of {@link Membership}.
         */
        public static final class Builder {

            private String mTitle;
            private int mLevel;
            private boolean mProUser;
            private List<String> mSubscriptions;

            /**
             * Starts with null title and subscriptions, level 0 and proUser false, and Jackson
             * creates it this way before applying JSON properties.
             */
            public Builder() {
            }

            /**
             * Reads the source's private fields; the subscription list goes through safeCopy, the
             * other values are taken directly.
             */
            public Builder(Membership source) {
                mTitle = source.mTitle;
                mLevel = source.mLevel;
                mProUser = source.mProUser;
                mSubscriptions = CollectionUtils.safeCopy(source.mSubscriptions);
            }

            @JsonProperty("title")
            public Builder title(String title) {
                mTitle = title;
                return this;
            }

            /**
             * No range check, so any int, negative included, is passed through unchanged to the
             * built Membership.
             */
            @JsonProperty("level")
            public Builder level(int level) {
                mLevel = level;
                return this;
            }

            @JsonProperty("proUser")
            public Builder proUser(boolean proUser) {
                mProUser = proUser;
                return this;
            }

            /**
             * Stores the given reference, null included; the Membership constructor later passes
             * it through safeCopy.
             */
            @JsonProperty("subscriptions")
            public Builder subscriptions(List<String> subscriptions) {
                mSubscriptions = subscriptions;
                return this;
            }

            /**
             * Builds with whatever is set; a builder with only title set gives level 0, proUser
             * false and the safeCopy result for null subscriptions.
             */
            public Membership build() {
                return new Membership(this);
            }
        }
    }

    /**
     * Settings of the user account.
     */
    @JsonDeserialize(builder = AccountSettings.Builder.class)
    public static class AccountSettings {

        /**
         * The only setting held; null when the JSON had no translationPreference key or the
         * builder never set it.
         */
        private final TranslationPreference mTranslationPreference;

        private AccountSettings(Builder builder) {
            mTranslationPreference = builder.mTranslationPreference;
        }

        public static Builder builder() {
            return new Builder();
        }

        public TranslationPreference getTranslationPreference() {
            return mTranslationPreference;
        }

        /**
         * Delegates to OoiUtils.fieldsEqual, kept in step with OoiUtils.fieldsHash in hashCode so
         * equal settings hash alike.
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
         * Builder of {@link AccountSettings}.
         */
        public static final class Builder {

            private TranslationPreference mTranslationPreference;

            public Builder() {
            }

            /**
             * Shares the source's TranslationPreference reference rather than building a new one.
             */
            public Builder(AccountSettings source) {
                mTranslationPreference = source.mTranslationPreference;
            }

            @JsonProperty("translationPreference")
            public Builder translationPreference(TranslationPreference translationPreference) {
                mTranslationPreference = translationPreference;
                return this;
            }

            /**
             * Each call makes a new AccountSettings from the single stored preference.
             */
            public AccountSettings build() {
                return new AccountSettings(this);
            }
        }
    }

    /**
     * Contact data of a user.
     */
    @JsonDeserialize(builder = Contact.Builder.class)
    public static class Contact {

        /**
         * Both are plain strings with no format check; either may be null if never set.
         */
        private final String mEmail;
        private final String mHomepage;

        private Contact(Builder builder) {
            mEmail = builder.mEmail;
            mHomepage = builder.mHomepage;
        }

        public static Builder builder() {
            return new Builder();
        }

        public String getEmail() {
            return mEmail;
        }

        public String getHomepage() {
            return mHomepage;
        }

        /**
         * Delegates to OoiUtils.fieldsEqual, paired with OoiUtils.fieldsHash in hashCode; both
         * must change together.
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
         * Builder of {@link Contact}.
         */
        public static final class Builder {

            private String mEmail;
            private String mHomepage;

            public Builder() {
            }

            /**
             * Takes both strings from the source, so the copy starts with the same email and
             * homepage.
             */
            public Builder(Contact source) {
                mEmail = source.mEmail;
                mHomepage = source.mHomepage;
            }

            @JsonProperty("email")
            public Builder email(String email) {
                mEmail = email;
                return this;
            }

            @JsonProperty("homepage")
            public Builder homepage(String homepage) {
                mHomepage = homepage;
                return this;
            }

            /**
             * Performs no checks, so an empty builder gives a Contact with null email and
             * homepage.
             */
            public Contact build() {
                return new Contact(this);
            }
        }
    }

    /**
     * Passing this with static type User makes Java pick the handle overload that best fits User.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link User}.
     */
    public static final class Builder extends UserSnippet.UserSnippetBaseBuilder<Builder, User> implements OoiDetailedBuilder<Builder, User> {

        /**
         * Mutable counterparts of User's nine fields; each stays null until its setter or the copy
         * constructor fills it.
         */
        private User.Membership mMembership;
        private User.AccountSettings mAccountSettings;
        private Stats mStats;
        private List<RelatedRegion> mRegions;
        private RelatedOoi mCountry;
        private List<Category> mOutdoorQualifications;
        private User.Contact mContact;
        private List<String> mConnectedAccounts;
        private List<LogonOrganization> mLogonOrganizations;

        /**
         * Used by builder() and by Jackson, so a new user builder starts with type USER before
         * JSON properties are applied.
         */
        public Builder() {
            type(OoiType.USER);
        }

        /**
         * Lets UserSnippetBaseBuilder take the snippet fields, then copies the five single objects
         * by reference and passes the four lists through safeCopy, the same split the User
         * constructor makes.
         */
        public Builder(User source) {
            super(source);
            mMembership = source.mMembership;
            mAccountSettings = source.mAccountSettings;
            mStats = source.mStats;
            mRegions = CollectionUtils.safeCopy(source.mRegions);
            mCountry = source.mCountry;
            mOutdoorQualifications = CollectionUtils.safeCopy(source.mOutdoorQualifications);
            mContact = source.mContact;
            mConnectedAccounts = CollectionUtils.safeCopy(source.mConnectedAccounts);
            mLogonOrganizations = CollectionUtils.safeCopy(source.mLogonOrganizations);
        }

        @JsonProperty("membership")
        public Builder membership(User.Membership membership) {
            mMembership = membership;
            return this;
        }

        @JsonProperty("accountSettings")
        public Builder accountSettings(User.AccountSettings accountSettings) {
            mAccountSettings = accountSettings;
            return this;
        }

        @JsonProperty("stats")
        public Builder stats(Stats stats) {
            mStats = stats;
            return this;
        }

        /**
         * Stores the given list reference as is; like the other three list setters it relies on
         * the User constructor to pass it through safeCopy.
         */
        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            mRegions = regions;
            return this;
        }

        @JsonProperty("country")
        public Builder country(RelatedOoi country) {
            mCountry = country;
            return this;
        }

        @JsonProperty("outdoorQualifications")
        public Builder outdoorQualifications(List<Category> outdoorQualifications) {
            mOutdoorQualifications = outdoorQualifications;
            return this;
        }

        @JsonProperty("contact")
        public Builder contact(User.Contact contact) {
            mContact = contact;
            return this;
        }

        @JsonProperty("connectedAccounts")
        public Builder connectedAccounts(List<String> connectedAccounts) {
            mConnectedAccounts = connectedAccounts;
            return this;
        }

        @JsonProperty("logonOrganizations")
        public Builder logonOrganizations(List<LogonOrganization> logonOrganizations) {
            mLogonOrganizations = logonOrganizations;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Each call makes a new User from the builder's current values, so one builder can yield
         * several users.
         */
        @Override
        public User build() {
            return new User(this);
        }
    }
}
