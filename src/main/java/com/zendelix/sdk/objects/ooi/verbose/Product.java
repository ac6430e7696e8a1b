/*
 * Defines the product object: an Ooi that is only created through its nested Builder, which
 * Jackson also uses to read it from JSON. The no-arg Builder presets the type to PRODUCT.
 * newBuilder seeds a Builder from an existing product so it can be changed and rebuilt, and apply
 * hands the product to an OoiDetailedAction.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A product.
 */
@JsonDeserialize(builder = Product.Builder.class)
public class Product extends Ooi implements OoiDetailed {

    /**
     * Private, so Builder.build() is the only way to make a Product, and it hands the whole
     * builder to Ooi's constructor.
     */
    private Product(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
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
     * Builder of {@link Product}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Product> implements OoiDetailedBuilder<Builder, Product> {

        public Builder() {
            type(OoiType.PRODUCT);
        }

        public Builder(Product source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Product build() {
            return new Product(this);
        }
    }
}
