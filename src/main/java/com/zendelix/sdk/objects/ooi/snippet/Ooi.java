package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every content object, snippet or detailed. It holds the fields all types share; the
 * detailed ones (texts, images, coordinates, isWinter) are exposed by the types that implement
 * OoiDetailed. JSON keys without a field are kept in {@link #getProperties()} and written back.
 * Two objects are equal when their class and all their fields are equal.
 */
public abstract class Ooi implements OoiSnippet {

    final String mId;
    final String mLocalId;
    final OoiType mType;
    final String mTitle;
    final ApiLocation mPoint;
    final IdObject mPrimaryImage;
    final Meta mMeta;
    final Map<String, Object> mI18n;
    final Category mCategory;
    final List<Label> mLabels;
    final CommunityInfo mCommunityInfo;
    final RelatedRegion mPrimaryRegion;
    final Texts mTexts;
    final List<Image> mImages;
    final List<CoordinatesItem> mCoordinates;
    final boolean mIsWinter;
    final Map<String, Object> mProperties;

    protected Ooi(OoiBaseBuilder<?, ?> builder) {
        mId = builder.mId;
        mLocalId = builder.mLocalId;
        mType = builder.mType;
        mTitle = builder.mTitle;
        mPoint = builder.mPoint;
        mPrimaryImage = builder.mPrimaryImage;
        mMeta = builder.mMeta;
        mI18n = builder.mI18n;
        mCategory = asPlainCategory(builder.mCategory);
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mCommunityInfo = builder.mCommunityInfo;
        mPrimaryRegion = builder.mPrimaryRegion;
        mTexts = builder.mTexts;
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mCoordinates = builder.mCoordinates;
        mIsWinter = builder.mIsWinter;
        mProperties = new LinkedHashMap<>(builder.mProperties);
    }

    /**
     * Content refers to its category as a plain Category: a CategoryTree picked in the app keeps
     * only its id, title and icon.
     */
    private static Category asPlainCategory(Category category) {
        if (!(category instanceof CategoryTree)) {
            return category;
        }
        return Category.builder().id(category.getId()).title(category.getTitle()).icon(category.getIcon()).build();
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * The id given on this device before the backend assigned one.
     */
    @Override
    public String getLocalId() {
        return mLocalId;
    }

    /**
     * The backend id: the id once it differs from the local id, else null.
     */
    @JsonIgnore
    public String getBackendId() {
        return mId != null && !mId.equals(mLocalId) ? mId : null;
    }

    @Override
    public OoiType getType() {
        return mType;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public ApiLocation getPoint() {
        return mPoint;
    }

    @Override
    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    @Override
    public Meta getMeta() {
        return mMeta;
    }

    public Map<String, Object> getI18n() {
        return mI18n;
    }

    @Override
    public Category getCategory() {
        return mCategory;
    }

    public List<Label> getLabels() {
        return mLabels;
    }

    @Override
    public boolean hasLabel(Label label) {
        return mLabels.contains(label);
    }

    @Override
    public CommunityInfo getCommunityInfo() {
        return mCommunityInfo;
    }

    @Override
    public RelatedRegion getPrimaryRegion() {
        return mPrimaryRegion;
    }

    public Texts getTexts() {
        return mTexts;
    }

    public List<Image> getImages() {
        return mImages;
    }

    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * JSON keys this class has no field for, written back as they came.
     */
    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return mProperties;
    }

    /**
     * Reads a property by its JSON name: id, localId, type and title, or a kept unknown key.
     */
    @Override
    public Object get(String key) {
        switch (key) {
            case "id":
                return mId;
            case "localId":
                return mLocalId;
            case "type":
                return mType;
            case "title":
                return getTitle();
            default:
                return mProperties.get(key);
        }
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    @Override
    public boolean isValid() {
        return mId != null && mType != null && getTitle() != null;
    }

    @Override
    public abstract OoiBaseBuilder<?, ?> newBuilder();

    @Override
    public boolean equals(Object o) {
        return OoiUtils.fieldsEqual(this, o);
    }

    @Override
    public int hashCode() {
        return OoiUtils.fieldsHash(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + mId + ", type=" + mType + ", title=" + getTitle() + "}";
    }
}
