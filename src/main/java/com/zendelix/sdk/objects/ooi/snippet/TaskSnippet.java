package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A snippet of a {@link Task}.
 */
@JsonDeserialize(builder = TaskSnippet.Builder.class)
public class TaskSnippet extends Ooi {

    private final String mTeaserText;

    private final String mDateOfInspection;

    private final String mDueAt;

    private final boolean mIsOpen;

    private final String mClosedAt;

    private final UserSnippet mClosedBy;

    private final TrackSnippet mRelatedTrack;

    private final List<RelatedOoi> mForContentList;

    private final List<UserSnippet> mAssignees;

    /**
     * Takes any TaskBaseBuilder so that subclasses such as Task can pass their own builder. The
     * task fields are filled here before the subclass adds its own.
     */
    public TaskSnippet(TaskBaseBuilder<?, ? extends TaskSnippet> builder) {
        super(builder);
        this.mTeaserText = builder.mTeaserText;
        this.mDateOfInspection = builder.mDateOfInspection;
        this.mDueAt = builder.mDueAt;
        this.mIsOpen = builder.mIsOpen;
        this.mClosedAt = builder.mClosedAt;
        this.mClosedBy = builder.mClosedBy;
        this.mRelatedTrack = builder.mRelatedTrack;
        this.mForContentList = CollectionUtils.safeCopy(builder.mForContentList);
        this.mAssignees = CollectionUtils.safeCopy(builder.mAssignees);
    }

    /**
     * Dispatches to the TaskSnippet overload of handle. Java picks the overload at compile time,
     * so a Task reaching this method is handled as a TaskSnippet.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * Tasks carry no community info, so callers must expect null.
     */
    @Override
    public CommunityInfo getCommunityInfo() {
        return null;
    }

    /**
     * Tasks have no primary region; this always returns null.
     */
    @Override
    public RelatedRegion getPrimaryRegion() {
        return null;
    }

    /**
     * Falls back to the title of the first forContentList entry when the task has no title of its
     * own. For example, an untitled task for a single tour shows that tour's title. Returns null
     * when neither exists, including when the list is empty.
     */
    @Override
    public String getTitle() {
        String title = super.getTitle();
        RelatedOoi relatedOoi = getForContentList() != null && !getForContentList().isEmpty() ? getForContentList().get(0) : null;
        return (title != null) ? title : (relatedOoi != null) ? relatedOoi.getTitle() : null;
    }

    public String getTeaserText() {
        return this.mTeaserText;
    }

    public String getDateOfInspection() {
        return this.mDateOfInspection;
    }

    public String getDueAt() {
        return this.mDueAt;
    }

    /**
     * Without this, Jackson would name a boolean is-getter's property "open". The annotation keeps
     * it as "isOpen", matching the builder setter.
     */
    @JsonProperty("isOpen")
    public boolean isOpen() {
        return this.mIsOpen;
    }

    public String getClosedAt() {
        return mClosedAt;
    }

    public UserSnippet getClosedBy() {
        return mClosedBy;
    }

    public TrackSnippet getRelatedTrack() {
        return this.mRelatedTrack;
    }

    public List<RelatedOoi> getForContentList() {
        return this.mForContentList;
    }

    public List<UserSnippet> getAssignees() {
        return this.mAssignees;
    }

    /**
     * Relies on getTitle, so a task without its own title still counts as valid when its first
     * forContentList entry has a title.
     */
    @Override
    public boolean isValid() {
        return getId() != null && getType() != null && getTitle() != null;
    }

    /**
     * Always returns a TaskSnippet.Builder seeded from this object. Task overrides this so its
     * extra fields are kept.
     */
    @Override
    public TaskBaseBuilder<?, ? extends TaskSnippet> newBuilder() {
        return new TaskSnippet.Builder(this);
    }

    public static TaskBaseBuilder<?, ? extends TaskSnippet> builder() {
        return new TaskSnippet.Builder();
    }

    /**
     * Base builder for the {@link TaskSnippet} object,
     * needed for correct hierarchy when building subclasses.
     */
    public abstract static class TaskBaseBuilder<T extends TaskBaseBuilder<T, V>, V extends TaskSnippet>
            extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private String mDateOfInspection;
        private String mDueAt;
        /**
         * Stays false unless isOpen(true) is called, since a Java boolean field starts as false.
         */
        private boolean mIsOpen;
        private String mClosedAt;
        private UserSnippet mClosedBy;
        private TrackSnippet mRelatedTrack;
        private List<RelatedOoi> mForContentList;
        private List<UserSnippet> mAssignees;

        /**
         * A builder made from scratch is typed TASK. The copy constructor takes the type from the
         * source snippet instead.
         */
        public TaskBaseBuilder() {
            type(OoiType.TASK);
        }

        /**
         * Also accepts a Task. Fields that TaskSnippet does not declare are left to the subclass
         * builder.
         */
        public TaskBaseBuilder(TaskSnippet snippet) {
            super(snippet);
            this.mTeaserText = snippet.mTeaserText;
            this.mDateOfInspection = snippet.mDateOfInspection;
            this.mDueAt = snippet.mDueAt;
            this.mIsOpen = snippet.mIsOpen;
            this.mClosedAt = snippet.mClosedAt;
            this.mClosedBy = snippet.mClosedBy;
            this.mRelatedTrack = snippet.mRelatedTrack;
            this.mForContentList = CollectionUtils.safeCopy(snippet.mForContentList);
            this.mAssignees = CollectionUtils.safeCopy(snippet.mAssignees);
        }

        /**
         * Sets the "teaserText" property for this object.
         *
         * @param teaserText "teaserText" property for this object.
         * @return This builder object.
         */
        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            return self();
        }

        /**
         * Sets the "dateOfInspection" property for this object.
         *
         * @param dateOfInspection "dateOfInspection" property for this object.
         * @return This builder object.
         */
        @JsonProperty("dateOfInspection")
        public T dateOfInspection(String dateOfInspection) {
            this.mDateOfInspection = dateOfInspection;
            return self();
        }

        /**
         * Sets the "dueAt" property for this object.
         *
         * @param dueAt "dueAt" property for this object.
         * @return This builder object.
         */
        @JsonProperty("dueAt")
        public T dueAt(String dueAt) {
            this.mDueAt = dueAt;
            return self();
        }

        /**
         * Sets the "isOpen" property for this object (defaults to false).
         *
         * @param open "isOpen" property for this object (defaults to false).
         * @return This builder object.
         */
        @JsonProperty("isOpen")
        public T isOpen(boolean open) {
            this.mIsOpen = open;
            return self();
        }

        /**
         * Sets the "closedAt" property for this object.
         *
         * @param closedAt "closedAt" property for this object.
         * @return This builder object.
         */
        @JsonProperty("closedAt")
        public T closedAt(String closedAt) {
            this.mClosedAt = closedAt;
            return self();
        }

        /**
         * Sets the "closedBy" property for this object.
         *
         * @param closedBy "closedBy" property for this object.
         * @return This builder object.
         */
        @JsonProperty("closedBy")
        public T closedBy(UserSnippet closedBy) {
            this.mClosedBy = closedBy;
            return self();
        }

        /**
         * Sets the "relatedTrack" property for this object.
         *
         * @param relatedTrack "relatedTrack" property for this object.
         * @return This builder object.
         */
        @JsonProperty("relatedTrack")
        public T relatedTrack(TrackSnippet relatedTrack) {
            this.mRelatedTrack = relatedTrack;
            return self();
        }

        /**
         * Sets the "forContentList" property for this object.
         *
         * @param forContentList "forContentList" property for this object.
         * @return This builder object.
         */
        @JsonProperty("forContentList")
        public T forContentList(List<RelatedOoi> forContentList) {
            this.mForContentList = forContentList;
            return self();
        }

        /**
         * Sets the "assignees" property for this object.
         *
         * @param assignees "assignees" property for this object.
         * @return This builder object.
         */
        @JsonProperty("assignees")
        public T assignees(List<UserSnippet> assignees) {
            this.mAssignees = assignees;
            return self();
        }

    }

    /**
     * Builder for the {@link TaskSnippet} object.
     */
    public final static class Builder extends TaskBaseBuilder<Builder, TaskSnippet> {

        public Builder() {
        }

        public Builder(TaskSnippet snippet) {
            super(snippet);
        }

        /**
         * Returning this with the concrete type lets the inherited setters chain without casts.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public TaskSnippet build() {
            return new TaskSnippet(this);
        }

    }

}
