/*
 * Immutable snippet for literature items that adds an ISBN and an optional price to the shared Ooi
 * fields. The price lives in the nested PriceInfo value, which has its own builder and Jackson
 * mapping, so a priceInfo JSON object is read into it before it is passed to the outer builder.
 * Both types follow the same cycle: a builder is filled in code or by Jackson, build() creates the
 * instance, and newBuilder() copies an instance back for edits. apply() routes the snippet to the
 * visitor's LiteratureSnippet handler.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * The snippet of a book or map.
 */
@JsonDeserialize(builder = LiteratureSnippet.Builder.class)
public class LiteratureSnippet extends Ooi {

    private final String mIsbn;
    private final LiteratureSnippet.PriceInfo mPriceInfo;

    private LiteratureSnippet(Builder builder) {
        super(builder);
        mIsbn = builder.mIsbn;
        mPriceInfo = builder.mPriceInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getIsbn() {
        return mIsbn;
    }

    public LiteratureSnippet.PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    /**
     * The price of a literature item.
     */
    @JsonDeserialize(builder = PriceInfo.Builder.class)
    public static class PriceInfo {

        /**
         * Boxed, so a missing price stays null rather than becoming 0.0; the currency is stored
         * beside it as given, with no conversion.
         */
        private final Double mPrice;
        private final String mCurrency;

        private PriceInfo(Builder builder) {
            mPrice = builder.mPrice;
            mCurrency = builder.mCurrency;
        }

        public static Builder builder() {
            return new Builder();
        }

        public Double getPrice() {
            return mPrice;
        }

        public String getCurrency() {
            return mCurrency;
        }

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
         * Builder of {@link PriceInfo}.
         */
        public static final class Builder {

            private Double mPrice;
            private String mCurrency;

            public Builder() {
            }

            /**
             * Copies both values, so changes made through this builder leave the source PriceInfo
             * unchanged.
             */
            public Builder(PriceInfo source) {
                mPrice = source.mPrice;
                mCurrency = source.mCurrency;
            }

            @JsonProperty("price")
            public Builder price(Double price) {
                mPrice = price;
                return this;
            }

            @JsonProperty("currency")
            public Builder currency(String currency) {
                mCurrency = currency;
                return this;
            }

            public PriceInfo build() {
                return new PriceInfo(this);
            }
        }
    }

    /**
     * Overridden so overload resolution selects handle(LiteratureSnippet) instead of the generic
     * handler.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link LiteratureSnippet}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, LiteratureSnippet> {

        private String mIsbn;
        private LiteratureSnippet.PriceInfo mPriceInfo;

        /**
         * Presets LITERATURE as the type; a JSON type key replaces it through type().
         */
        public Builder() {
            type(OoiType.LITERATURE);
        }

        /**
         * The PriceInfo is shared, not copied. Its fields are final, so changing the price means
         * passing a new value to priceInfo(), built for example through PriceInfo.newBuilder().
         */
        public Builder(LiteratureSnippet source) {
            super(source);
            mIsbn = source.mIsbn;
            mPriceInfo = source.mPriceInfo;
        }

        @JsonProperty("isbn")
        public Builder isbn(String isbn) {
            mIsbn = isbn;
            return this;
        }

        @JsonProperty("priceInfo")
        public Builder priceInfo(LiteratureSnippet.PriceInfo priceInfo) {
            mPriceInfo = priceInfo;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public LiteratureSnippet build() {
            return new LiteratureSnippet(this);
        }
    }
}
