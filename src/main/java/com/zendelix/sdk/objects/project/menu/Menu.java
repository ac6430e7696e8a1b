/*
 * Wraps a single title read from JSON through the builder. toString returns that title, so
 * converting the object to a string shows the title text.
 */
package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An entry of the project's remote menu; it shows and matches local menu items by its title.
 */
@JsonDeserialize(builder = Menu.Builder.class)
public class Menu {

    private final String mTitle;

    private Menu(Builder builder) {
        mTitle = builder.mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        // Returns null when the builder never received a title.
        return mTitle;
    }

    public static class Builder {
        private String mTitle;

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Menu build() {
            return new Menu(this);
        }
    }
}
