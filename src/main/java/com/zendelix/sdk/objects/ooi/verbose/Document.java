/*
 * Represents a document as a detailed Ooi carrying the address from the "url" property. Jackson
 * builds it through Builder, which presets the DOCUMENT type. newBuilder carries the url and the
 * inherited fields into a fresh builder, and apply hands the document to the detailed-content
 * action's handler for documents.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiBaseBuilder;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A document (for example a PDF) and the address it is loaded from.
 */
@JsonDeserialize(builder = Document.Builder.class)
public class Document extends Ooi implements OoiDetailed {

    /**
     * Stored as the given string; nothing here checks that it is a well-formed address or loads
     * it.
     */
    private final String mUrl;

    private Document(Builder builder) {
        super(builder);
        mUrl = builder.mUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // The static type Document picks the action's overload for documents.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder of {@link Document}.
     */
    public static final class Builder extends OoiBaseBuilder<Builder, Document> implements OoiDetailedBuilder<Builder, Document> {

        private String mUrl;

        public Builder() {
            // Preset so a document built in code carries its type without a type call.
            type(OoiType.DOCUMENT);
        }

        public Builder(Document source) {
            super(source);
            // Without this copy, newBuilder would lose the address when a document is rebuilt.
            mUrl = source.mUrl;
        }

        @JsonProperty("url")
        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Document build() {
            return new Document(this);
        }
    }
}
