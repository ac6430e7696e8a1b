package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * The short form of any content object. JSON read as an OoiSnippet becomes the class of its
 * "type" (see {@link OoiUtils#snippetClass}).
 */
@JsonDeserialize(using = OoiUtils.SnippetDeserializer.class)
public interface OoiSnippet extends IdObject, Validatable {

    String getLocalId();

    OoiType getType();

    String getTitle();

    ApiLocation getPoint();

    IdObject getPrimaryImage();

    Meta getMeta();

    Category getCategory();

    CommunityInfo getCommunityInfo();

    RelatedRegion getPrimaryRegion();

    boolean hasLabel(Label label);

    /**
     * Reads a property by its JSON name, see {@link Ooi#get(String)}.
     */
    Object get(String key);

    void apply(OoiSnippetAction action);

    OoiBaseBuilder<?, ?> newBuilder();
}
