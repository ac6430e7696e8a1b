/*
 * Defines an immutable category with id, title and icon, plus its icon type, both read by Jackson
 * through their builders. Building goes through BaseBuilder, whose type parameters let subclass
 * builders such as CategoryTree.Builder share the id, title and icon setters. Each chained call
 * keeps returning the subclass builder, and build yields the subclass. Equality and hashing of
 * both types go through OoiUtils field reflection, so a Category never equals an instance of a
 * subclass.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;

/**
 * A category of content, with its icon.
 */
@JsonDeserialize(builder = Category.Builder.class)
public class Category {

    private final String mId;
    private final String mTitle;
    private final Category.Icon mIcon;

    /**
     * Protected and taking any BaseBuilder so subclass constructors can pass their own builder up;
     * it reads the package-private builder fields directly.
     */
    protected Category(BaseBuilder<?, ?> builder) {
        mId = builder.mId;
        mTitle = builder.mTitle;
        mIcon = builder.mIcon;
    }

    /**
     * Typed as BaseBuilder with wildcards, so chained setters yield a BaseBuilder and build
     * returns a Category.
     */
    public static BaseBuilder<?, ? extends Category> builder() {
        return new Builder();
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Category.Icon getIcon() {
        return mIcon;
    }

    /**
     * The icon of a category: an image id and its colour (#rrggbb).
     */
    @JsonDeserialize(builder = Icon.Builder.class)
    public static class Icon {

        private final String mId;
        private final String mColor;

        private Icon(Builder builder) {
            mId = builder.mId;
            mColor = builder.mColor;
        }

        public static Builder builder() {
            return new Builder();
        }

        public String getId() {
            return mId;
        }

        public String getColor() {
            return mColor;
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
         * Builder of {@link Icon}.
         */
        public static final class Builder {

            private String mId;
            private String mColor;

            public Builder() {
            }

            public Builder(Icon source) {
                mId = source.mId;
                mColor = source.mColor;
            }

            @JsonProperty("id")
            public Builder id(String id) {
                mId = id;
                return this;
            }

            @JsonProperty("color")
            public Builder color(String color) {
                mColor = color;
                return this;
            }

            public Icon build() {
                return new Icon(this);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // fieldsEqual also walks superclass fields, so this equals serves subclasses too, and the
        // Icon field is compared with Icon's own equals.
        return OoiUtils.fieldsEqual(this, o);
    }

    @Override
    public int hashCode() {
        // Mixes the class hash with each field's hash, matching what equals compares.
        return OoiUtils.fieldsHash(this);
    }

    /**
     * CategoryTree overrides this with its own builder, which also copies its extra fields.
     */
    public BaseBuilder<?, ? extends Category> newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder base of {@link Category} and its subclasses.
     */
    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V extends Category> {

        String mId;
        String mTitle;
        Category.Icon mIcon;

        protected BaseBuilder() {
        }

        protected BaseBuilder(Category source) {
            mId = source.mId;
            mTitle = source.mTitle;
            mIcon = source.mIcon;
        }

        /**
         * Returns this as the concrete builder type T; setters return it so a chain on a subclass
         * builder can go on to the subclass's own setters.
         */
        public abstract T self();

        public abstract V build();

        @JsonProperty("id")
        public T id(String id) {
            mId = id;
            return self();
        }

        @JsonProperty("title")
        public T title(String title) {
            mTitle = title;
            return self();
        }

        @JsonProperty("icon")
        public T icon(Category.Icon icon) {
            mIcon = icon;
            return self();
        }

    }

    /**
     * Builder of {@link Category}.
     */
    public static final class Builder extends BaseBuilder<Builder, Category> {

        public Builder() {
        }

        public Builder(Category source) {
            super(source);
        }

        @Override
        public Builder self() {
            // Closes the recursive bound with T = Builder, so chained calls keep the Builder type.
            return this;
        }

        @Override
        public Category build() {
            return new Category(this);
        }
    }
}
