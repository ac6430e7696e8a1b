/*
 * Builds a full task on top of the task snippet, adding texts and images. Task.Builder extends the
 * snippet's base builder, so the same chained setters fill both the inherited task fields and the
 * two added here, and build() hands the whole builder to the private constructor. asSnippet and
 * newBuilder copy state back out through builders. The builder accepts the coordinates and
 * isWinter properties only to ignore them, and the getters return null and false for them.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A verbose/full task object.
 */
@JsonDeserialize(builder = Task.Builder.class)
public class Task extends TaskSnippet implements OoiDetailed {

    private final Texts mTexts;

    private final List<Image> mImages;

    private Task(final Builder builder) {
        super(builder);
        this.mTexts = builder.mTexts;
        // Images go through CollectionUtils.safeCopy, so the task does not hold the builder's list
        // field directly.
        this.mImages = CollectionUtils.safeCopy(builder.mImages);
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public TaskSnippet asSnippet() {
        // TaskSnippet.Builder takes a TaskSnippet, so only the snippet fields are carried over and
        // the texts and images are dropped from the result.
        return new TaskSnippet.Builder(this).build();
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    /**
     * Always false for tasks.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return false;
    }

    @Override
    public Texts getTexts() {
        return this.mTexts;
    }

    @Override
    public List<Image> getImages() {
        return this.mImages;
    }

    @Override
    public Builder newBuilder() {
        return new Task.Builder(this);
    }

    public static Builder builder() {
        return new Task.Builder();
    }

    /**
     * Builder for the {@link Task} object.
     */
    public final static class Builder
            extends TaskSnippet.TaskBaseBuilder<Builder, Task>
            implements OoiDetailedBuilder<Builder, Task> {

        private Texts mTexts;
        private List<Image> mImages;

        public Builder() {
            type(OoiType.TASK);
            // The image list starts empty rather than null, so addImage and removeImage have a
            // list to work on right after construction.
            mImages = new ArrayList<>();
        }

        public Builder(Task task) {
            super(task);
            this.mTexts = task.mTexts;
            this.mImages = CollectionUtils.safeCopy(task.mImages);
        }

        @Override
        public Builder self() {
            return this;
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts texts) {
            this.mTexts = texts;
            return self();
        }

        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images) {
            this.mImages = images;
            return self();
        }

        @JsonProperty("coordinates")
        @Override
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            // Ignores the value and leaves the builder unchanged, so JSON that carries coordinates
            // still deserializes; only a message goes to standard error.
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean isWinter) {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // Uses true for the start flag.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean start) {
            OoiUtils.addImage(mImages, image, start);
            return this;
        }

        @Override
        public Task build() {
            return new Task(this);
        }

    }

}
