/*
 * Represents a list of content references as a detailed Ooi, holding the items from the "items"
 * property. The constructor runs a given list through CollectionUtils.safeCopy and keeps a missing
 * one as null. newBuilder starts a builder from the basket's stored list so a changed copy can be
 * built, and apply hands the basket to the detailed-content action's handler for baskets.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A list (collection) of content.
 */
@JsonDeserialize(builder = Basket.Builder.class)
public class Basket extends Ooi implements OoiDetailed {

    private final List<IdObject> mItems;

    private Basket(Builder builder) {
        super(builder);
        // Null when the JSON had no items, told apart from an empty list.
        mItems = builder.mItems == null ? null : CollectionUtils.safeCopy(builder.mItems);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** References to the contents of the list, newest first; null when not given. */
    public List<IdObject> getItems() {
        return mItems;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Basket}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Basket> implements OoiDetailedBuilder<Builder, Basket> {

        /**
         * Holds whatever reference items() or the copy constructor gave; nothing reaches a basket
         * until build().
         */
        private List<IdObject> mItems;

        public Builder() {
            type(OoiType.BASKET);
        }

        public Builder(Basket source) {
            super(source);
            // Starts from the basket's stored list, so building again passes that list through
            // safeCopy once more.
            mItems = source.mItems;
        }

        @JsonProperty("items")
        public Builder items(List<IdObject> items) {
            // Keeps a null argument as null, so the built basket's getItems() returns null rather
            // than an empty list.
            mItems = items;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Basket build() {
            return new Basket(this);
        }
    }
}
