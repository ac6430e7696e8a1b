/*
 * Immutable image snippet that records which roles the image plays, as a list of Relation values.
 * Its builder is split in two. The generic ImageSnippetBaseBuilder holds the relations and presets
 * the IMAGE type, so builders of subclasses can reuse it, while the final Builder only supplies
 * self() and build(). builder() and newBuilder() return the base type, so callers chain the same
 * setters whichever concrete builder is behind them.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The snippet of an image with its relations to the content it belongs to.
 */
@JsonDeserialize(builder = ImageSnippet.Builder.class)
public class ImageSnippet extends Ooi {

    /**
     * Jackson reads and writes each constant by the name in its JsonProperty annotation, which is
     * the same string kept in mRawValue.
     */
    public enum Relation {
        @JsonProperty("isPrimary") IS_PRIMARY("isPrimary"),
        @JsonProperty("isGallery") IS_GALLERY("isGallery"),
        @JsonProperty("isTeaser") IS_TEASER("isTeaser"),
        @JsonProperty("isLogo") IS_LOGO("isLogo");

        public final String mRawValue;

        Relation(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final List<Relation> mRelations;

    /**
     * Protected and typed on the base builder so subclasses can pass their own builders; the
     * relations list read here is the builder's package-private field.
     */
    protected ImageSnippet(ImageSnippetBaseBuilder<?, ? extends ImageSnippet> builder) {
        super(builder);
        mRelations = CollectionUtils.safeCopy(builder.mRelations);
    }

    public static ImageSnippetBaseBuilder<?, ? extends ImageSnippet> builder() {
        return new Builder();
    }

    public List<Relation> getRelations() {
        return mRelations;
    }

    public boolean hasRelation(Relation relation) {
        return mRelations.contains(relation);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    @Override
    public ImageSnippetBaseBuilder<?, ? extends ImageSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder base of {@link ImageSnippet}, extended by the builders of its subclasses.
     */
    public abstract static class ImageSnippetBaseBuilder<T extends ImageSnippetBaseBuilder<T, V>, V extends ImageSnippet> extends OoiBaseBuilder<T, V> {

        List<Relation> mRelations;

        public ImageSnippetBaseBuilder() {
            type(OoiType.IMAGE);
        }

        public ImageSnippetBaseBuilder(ImageSnippet source) {
            super(source);
            mRelations = CollectionUtils.safeCopy(source.mRelations);
        }

        @JsonProperty("relations")
        public T relations(List<Relation> relations) {
            mRelations = relations;
            return self();
        }

        /**
         * Works on a fresh copy, so a list handed to relations() is never modified, and adds only
         * absent values. With [IS_GALLERY], adding IS_GALLERY leaves the list unchanged and adding
         * IS_LOGO gives [IS_GALLERY, IS_LOGO]. Duplicates passed to relations() itself are kept.
         */
        public T addRelation(Relation relation) {
            List<Relation> relations = mRelations == null ? new ArrayList<>() : new ArrayList<>(mRelations);
            if (!relations.contains(relation)) {
                relations.add(relation);
            }
            mRelations = relations;
            return self();
        }

    }

    /**
     * Builder of {@link ImageSnippet}.
     */
    public static final class Builder extends ImageSnippetBaseBuilder<Builder, ImageSnippet> {

        public Builder() {
        }

        public Builder(ImageSnippet source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public ImageSnippet build() {
            return new ImageSnippet(this);
        }
    }
}
