/*
 * Gives Texts, signpost info and pole builders started from an existing value's newBuilder, or an
 * empty builder when the value is null.
 */
package app.utils

import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Facility

/** Builders that start from an existing value, or from scratch when there is none. */
object TextsBuilder {
    @JvmStatic
    fun newTextsBuilder(texts: Texts?): Texts.Builder = texts?.newBuilder() ?: Texts.builder()

    /**
     * Same result as newTextsBuilder; the three Texts functions differ only in name.
     */
    @JvmStatic
    fun toBuilder(texts: Texts?): Texts.Builder = newTextsBuilder(texts)

    @JvmStatic
    fun from(texts: Texts?): Texts.Builder = newTextsBuilder(texts)

    @JvmStatic
    fun newSignpostInfoBuilder(info: Facility.SignpostInfo?): Facility.SignpostInfo.Builder =
        info?.newBuilder() ?: Facility.SignpostInfo.builder()

    @JvmStatic
    fun newPoleBuilder(pole: Facility.SignpostInfo.Pole?): Facility.SignpostInfo.Pole.Builder =
        pole?.newBuilder() ?: Facility.SignpostInfo.Pole.builder()
}
