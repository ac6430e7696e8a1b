/*
 * Mutable builder state shared by every Ooi type, with one chainable setter per common field and
 * JSON key. T is recursive, so each setter returns the concrete builder via self(). build() hands
 * this builder to the matching Ooi constructor, which reads the package-private fields directly.
 * Jackson drives the same setters during deserialization and passes any unmatched key to set().
 * The copy constructor works the other way, loading a built Ooi so newBuilder() can produce an
 * edited copy.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder base of every {@link Ooi}. T is the concrete builder, so the setters chain without
 * casts; V is the built type.
 */
public abstract class OoiBaseBuilder<T extends OoiBaseBuilder<T, V>, V extends Ooi> {

    /**
     * Package-private so Ooi's constructor, in the same package, can read every field without
     * getters.
     */
    String mId;
    String mLocalId;
    OoiType mType;
    String mTitle;
    ApiLocation mPoint;
    IdObject mPrimaryImage;
    Meta mMeta;
    Map<String, Object> mI18n;
    Category mCategory;
    List<Label> mLabels;
    CommunityInfo mCommunityInfo;
    RelatedRegion mPrimaryRegion;
    Texts mTexts;
    List<Image> mImages;
    List<CoordinatesItem> mCoordinates;
    boolean mIsWinter;
    /**
     * Final and insertion-ordered, so extra keys keep their arrival order; Ooi copies this map
     * into its own map at build time.
     */
    final Map<String, Object> mProperties = new LinkedHashMap<>();

    /**
     * Starts images as an empty list, while labels and coordinates stay null until they are set.
     */
    protected OoiBaseBuilder() {
        mImages = new ArrayList<>();
    }

    /**
     * Labels and images go into new lists, and properties are copied entry by entry. Every other
     * field, including coordinates and the i18n map, is shared with the source by reference.
     */
    protected OoiBaseBuilder(Ooi ooi) {
        mId = ooi.mId;
        mLocalId = ooi.mLocalId;
        mType = ooi.mType;
        mTitle = ooi.mTitle;
        mPoint = ooi.mPoint;
        mPrimaryImage = ooi.mPrimaryImage;
        mMeta = ooi.mMeta;
        mI18n = ooi.mI18n;
        mCategory = ooi.mCategory;
        mLabels = CollectionUtils.safeCopy(ooi.mLabels);
        mCommunityInfo = ooi.mCommunityInfo;
        mPrimaryRegion = ooi.mPrimaryRegion;
        mTexts = ooi.mTexts;
        mImages = new ArrayList<>(ooi.mImages);
        mCoordinates = ooi.mCoordinates;
        mIsWinter = ooi.mIsWinter;
        mProperties.putAll(ooi.mProperties);
    }

    public abstract T self();

    public abstract V build();

    @JsonProperty("id")
    public T id(String id) {
        mId = id;
        return self();
    }

    @JsonProperty("localId")
    public T localId(String localId) {
        mLocalId = localId;
        return self();
    }

    /**
     * Has no JSON key, unlike localId(), so only code can clear it; Ooi.getBackendId() then
     * returns the id whenever that id is non-null.
     */
    public T clearLocalId() {
        mLocalId = null;
        return self();
    }

    /**
     * Subclass builder constructors call this to preset their type; a JSON type key calls it
     * again, and the later value wins.
     */
    @JsonProperty("type")
    public T type(OoiType type) {
        mType = type;
        return self();
    }

    @JsonProperty("title")
    public T title(String title) {
        mTitle = title;
        return self();
    }

    @JsonProperty("point")
    public T point(ApiLocation point) {
        mPoint = point;
        return self();
    }

    @JsonProperty("primaryImage")
    public T primaryImage(IdObject primaryImage) {
        mPrimaryImage = primaryImage;
        return self();
    }

    @JsonProperty("meta")
    public T meta(Meta meta) {
        mMeta = meta;
        return self();
    }

    @JsonProperty("i18n")
    public T i18n(Map<String, Object> i18n) {
        mI18n = i18n;
        return self();
    }

    @JsonProperty("category")
    public T category(Category category) {
        mCategory = category;
        return self();
    }

    @JsonProperty("labels")
    public T labels(List<Label> labels) {
        mLabels = labels;
        return self();
    }

    @JsonProperty("communityInfo")
    public T communityInfo(CommunityInfo communityInfo) {
        mCommunityInfo = communityInfo;
        return self();
    }

    @JsonProperty("primaryRegion")
    public T primaryRegion(RelatedRegion primaryRegion) {
        mPrimaryRegion = primaryRegion;
        return self();
    }

    @JsonProperty("texts")
    public T texts(Texts texts) {
        mTexts = texts;
        return self();
    }

    /**
     * Stores the given list itself; addImage and removeImage later replace it with a copy before
     * editing.
     */
    @JsonProperty("images")
    public T images(List<Image> images) {
        mImages = images;
        return self();
    }

    @JsonProperty("coordinates")
    public T coordinates(List<CoordinatesItem> coordinates) {
        mCoordinates = coordinates;
        return self();
    }

    @JsonProperty("isWinter")
    public T isWinter(boolean isWinter) {
        mIsWinter = isWinter;
        return self();
    }

    public T removeImage(Image image) {
        mImages = editableImages();
        OoiUtils.removeImage(mImages, image);
        return self();
    }

    public T addImage(Image image) {
        return addImage(image, true);
    }

    /**
     * Like removeImage, this takes a copy from editableImages(), reassigns it to mImages and then
     * leaves the change to the list to OoiUtils.
     */
    public T addImage(Image image, boolean start) {
        mImages = editableImages();
        OoiUtils.addImage(mImages, image, start);
        return self();
    }

    /**
     * A list set through images() may be read-only, so edits work on a copy.
     */
    private List<Image> editableImages() {
        return mImages == null ? new ArrayList<>() : new ArrayList<>(mImages);
    }

    /**
     * Sets a property by its JSON name: id, localId and title go to their fields, any other key is
     * kept as an extra property. Jackson hands unknown JSON keys in here.
     */
    @JsonAnySetter
    public T set(String key, Object value) {
        // A non-string value for id, localId or title fails with a ClassCastException. Any other
        // key, including type when passed here directly, lands in mProperties, and a repeated key
        // overwrites the earlier value: set("rating", 4) stores 4, which Ooi.get("rating") then
        // returns.
        switch (key) {
            case "id":
                mId = (String) value;
                break;
            case "localId":
                mLocalId = (String) value;
                break;
            case "title":
                mTitle = (String) value;
                break;
            default:
                mProperties.put(key, value);
        }
        return self();
    }
}
