package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.List;

/**
 * The full form of a content object. JSON read as an OoiDetailed becomes the detailed class of
 * its "type" (see {@link OoiUtils#detailedClass}).
 */
@JsonDeserialize(using = OoiUtils.DetailedDeserializer.class)
public interface OoiDetailed extends OoiSnippet {

    Texts getTexts();

    List<Image> getImages();

    List<CoordinatesItem> getCoordinates();

    boolean isWinter();

    void apply(OoiDetailedAction action);

    /**
     * The snippet form of this object. Types without a snippet class of their own are their own
     * snippet.
     */
    default OoiSnippet asSnippet() {
        return this;
    }
}
