/*
 * Represents a community user with no fields beyond those of Ooi. The builder hierarchy only
 * presets the type to USER and leaves room for subclasses of UserSnippet to extend the base
 * builder. Jackson builds it through the final Builder, and apply passes it to the snippet
 * action's handler for users.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The snippet of a community user; the title is the display name.
 */
@JsonDeserialize(builder = UserSnippet.Builder.class)
public class UserSnippet extends Ooi {

    /**
     * Protected and typed on the base builder so subclass constructors can hand their own builders
     * up.
     */
    protected UserSnippet(UserSnippetBaseBuilder<?, ? extends UserSnippet> builder) {
        super(builder);
    }

    public static UserSnippetBaseBuilder<?, ? extends UserSnippet> builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // The static type UserSnippet selects the action's overload for users.
        action.handle(this);
    }

    @Override
    public UserSnippetBaseBuilder<?, ? extends UserSnippet> newBuilder() {
        // Always builds a plain UserSnippet; a subclass must override this to keep its type.
        return new Builder(this);
    }

    /**
     * Builder base of {@link UserSnippet}, extended by the builders of its subclasses.
     */
    public abstract static class UserSnippetBaseBuilder<T extends UserSnippetBaseBuilder<T, V>, V extends UserSnippet> extends OoiBaseBuilder<T, V> {


        public UserSnippetBaseBuilder() {
            // Runs before any subclass builder constructor, which may then set a different type.
            type(OoiType.USER);
        }

        public UserSnippetBaseBuilder(UserSnippet source) {
            super(source);
        }

    }

    /**
     * Builder of {@link UserSnippet}.
     */
    public static final class Builder extends UserSnippetBaseBuilder<Builder, UserSnippet> {

        public Builder() {
        }

        public Builder(UserSnippet source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public UserSnippet build() {
            return new UserSnippet(this);
        }
    }
}
