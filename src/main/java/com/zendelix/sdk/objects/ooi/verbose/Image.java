/*
 * Extends the image snippet with optional audio-guide data, so an image can serve wherever a
 * detailed object is expected, including visitor dispatch through apply. Image and its nested
 * AudioInfo have only final fields and are made through their Builders, which Jackson also uses,
 * sending the "audioInfo" and "url" keys to the setters named by their @JsonProperty annotations.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A full image, with an optional audio guide.
 */
@JsonDeserialize(builder = Image.Builder.class)
public class Image extends ImageSnippet implements OoiDetailed {

    /**
     * Stays null unless audioInfo(...) was given a value, since the builder field starts null.
     */
    private final Image.AudioInfo mAudioInfo;

    private Image(Builder builder) {
        super(builder);
        mAudioInfo = builder.mAudioInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Image.AudioInfo getAudioInfo() {
        return mAudioInfo;
    }

    /**
     * The audio guide of an image.
     */
    @JsonDeserialize(builder = AudioInfo.Builder.class)
    public static class AudioInfo implements Validatable {

        private final String mUrl;

        private AudioInfo(Builder builder) {
            mUrl = builder.mUrl;
        }

        public static Builder builder() {
            return new Builder();
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public boolean isValid() {
            // True only for a non-null url of one or more characters: null and a zero-length url
            // give false, while any other text gives true, as no format check is made.
            return mUrl!=null&&!mUrl.isEmpty();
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
         * Builder of {@link AudioInfo}.
         */
        public static final class Builder {

            private String mUrl;

            public Builder() {
            }

            public Builder(AudioInfo source) {
                mUrl = source.mUrl;
            }

            @JsonProperty("url")
            public Builder url(String url) {
                mUrl = url;
                return this;
            }

            public AudioInfo build() {
                return new AudioInfo(this);
            }
        }
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Being declared in Image, this call binds to handle(Image) whatever type the caller's
        // reference has.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Image}.
     */
    public static final class Builder extends ImageSnippet.ImageSnippetBaseBuilder<Builder, Image> implements OoiDetailedBuilder<Builder, Image> {

        private Image.AudioInfo mAudioInfo;

        /**
         * New builders start with type IMAGE; the copy constructor below leaves the type to
         * super(source).
         */
        public Builder() {
            type(OoiType.IMAGE);
        }

        /**
         * Shares the source's AudioInfo, whose only field is final.
         */
        public Builder(Image source) {
            super(source);
            mAudioInfo = source.mAudioInfo;
        }

        @JsonProperty("audioInfo")
        public Builder audioInfo(Image.AudioInfo audioInfo) {
            mAudioInfo = audioInfo;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Image build() {
            return new Image(this);
        }
    }
}
