package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;

import java.util.List;

/**
 * Setters of the fields every {@link OoiDetailed} has. T is the concrete builder, V the built
 * type.
 */
public interface OoiDetailedBuilder<T extends OoiDetailedBuilder<T, V>, V extends OoiDetailed> {

    T texts(Texts texts);

    T images(List<Image> images);

    T coordinates(List<CoordinatesItem> coordinates);

    T isWinter(boolean isWinter);

    T removeImage(Image image);

    T addImage(Image image);

    T addImage(Image image, boolean start);

    V build();
}
