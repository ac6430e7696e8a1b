/*
 * Checks SDK model classes against the shared Jackson mapper and their parcel wrappers. For each
 * sample, check reads the JSON into the class and writes it back, and every input field must come
 * out with its value. When both a wrapper factory and its CREATOR are given, a fresh object also
 * goes through a Parcel, and the result must serialize exactly as the JSON form did. Samples
 * without a wrapper get only the JSON round trip.
 */
package com.zendelix.sdk.utils.parcelable.ooi

import android.app.Application
import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.feed.FeedPushNotification
import com.zendelix.sdk.objects.navigation.Sign
import com.zendelix.sdk.objects.ooi.ElevationProfileMode
import com.zendelix.sdk.objects.ooi.MapLegendBlock
import com.zendelix.sdk.objects.ooi.Stats
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper
import com.zendelix.sdk.utils.parcelable.legend.MapLegendBlockWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Each SDK object is read from its backend JSON and written back without losing a field, and its
 * parcel wrapper carries it through a Parcel unchanged.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkObjectRoundTripTest {

    private val mapper = ObjectMappers.getSharedMapper()

    /** Every field of [expected] is in [actual] with the same value. */
    private fun assertCovers(where: String, expected: JsonNode, actual: JsonNode?) {
        // Recurses over the expected tree only, so extra fields in actual are allowed. Arrays must
        // match in size and order, and leaves compare as JsonNode values. A missing actual field
        // compares as null and fails at its leaf, and where names the path, such as
        // Task.images[0].id.
        when {
            expected.isObject -> expected.fields().forEach { (key, value) -> assertCovers("$where.$key", value, actual?.get(key)) }
            expected.isArray -> {
                assertEquals(where, expected.size(), actual?.size())
                // actual!! is reached only after the size check has passed, so actual is non-null
                // here.
                expected.forEachIndexed { i, value -> assertCovers("$where[$i]", value, actual!![i]) }
            }
            else -> assertEquals(where, expected, actual)
        }
    }

    private fun <T> check(cls: Class<T>, json: JsonNode, wrap: ((T) -> BaseParcelableWrapper<T>)?, creator: Parcelable.Creator<out BaseParcelableWrapper<T>>?) {
        // written is what the mapper produces for the parsed object. It is also the reference for
        // the parcel check, so any defaults the writer adds must survive the parcel too.
        val written: JsonNode = mapper.valueToTree(mapper.treeToValue(json, cls))
        assertCovers(cls.simpleName, json, written)
        if (wrap == null || creator == null) return
        val parcel = Parcel.obtain()
        // A second parse gives the wrapper an object of its own, separate from the one written
        // came from.
        wrap(mapper.treeToValue(json, cls)).writeToParcel(parcel, 0)
        // Writing leaves the position at the end; rewinding to 0 lets createFromParcel read from
        // the first written value.
        parcel.setDataPosition(0)
        // Unlike the JSON check, this is full equality: after the parcel, the object must
        // serialize to exactly written, with no field dropped or added.
        assertEquals("${cls.simpleName} parcel", written, mapper.valueToTree<JsonNode>(creator.createFromParcel(parcel).value()))
        parcel.recycle()
    }

    private fun json(text: String): ObjectNode = mapper.readTree(text) as ObjectNode

    @Test
    fun sdkObjectsSurviveJsonAndParcelRoundTrips() {
        // Every count distinct, so a swapped or dropped field shows.
        val stats = (mapper.valueToTree<ObjectNode>(Stats.builder().build())).apply {
            // Each field of a default Stats is set to its position plus one. With fields a, b and
            // c they hold 1, 2 and 3, so a wrapper that writes two counts in swapped order reads
            // back 2, 1, 3 and fails.
            fieldNames().asSequence().toList().forEachIndexed { i, name -> put(name, i + 1) }
        }
        check(Stats::class.java, stats, ::StatsWrapper, StatsWrapper.CREATOR)
        check(ElevationProfileMode::class.java,
            json("""{"name":"gradient_steep","title":"Steep","icon":"steep","helpKey":"help.steep","proLevel":2}"""),
            ::ElevationProfileModeWrapper, ElevationProfileModeWrapper.CREATOR)
        // The second legend value has no icon, so coverage checks a value both with an icon and
        // without one.
        check(MapLegendBlock::class.java, json("""{"name":"difficulty","type":"interval","display":"dense",
            "tooltip":{"title":"Difficulty","text":"How hard the way is"},"icon":"grade","title":"Difficulty","unit":"%","digits":1,
            "values":[{"title":"easy","color":"#00ff00","icon":"e","min":0.0,"max":10.5},{"title":"hard","color":"#ff0000","min":10.5,"max":40.0}]}"""),
            ::MapLegendBlockWrapper, MapLegendBlockWrapper.CREATOR)
        // The snippet parcel carries no title of its own: an untitled task shows its content's title.
        check(TaskSnippet::class.java, json("""{"id":"k9","localId":"tasks:k9","type":"task","teaserText":"Arrows faded","isOpen":true,
            "dateOfInspection":"2026-04-01","dueAt":"2026-05-01","closedAt":"2026-04-20","point":{"latitude":46.4,"longitude":13.69},
            "closedBy":{"id":"u2","type":"user","title":"Marko Novak"},"primaryImage":{"id":"img1"},
            "meta":{"timestamp":{"createdAt":"2026-03-01T08:00:00Z","lastModifiedAt":"2026-03-02T08:00:00Z"}},
            "i18n":{"de":{"title":"Wegweiser neu streichen"}},"forContentList":[{"id":"f1","type":"facility","title":"Signpost at the pass"}],
            "assignees":[{"id":"u1","type":"user","title":"Anna Berger"}],"relatedTrack":{"id":"tr1","type":"track","title":"Inspection walk"}}"""),
            { TaskSnippetWrapper(it) }, TaskSnippetWrapper.CREATOR)
        // No wrapper is passed for these samples, so check stops after the JSON round trip.
        check(Task::class.java, json("""{"id":"k1","type":"task","title":"Repaint signpost","isOpen":false,"teaserText":"Arrows faded",
            "texts":{"long":"Arrows faded"},"images":[{"id":"img1","type":"image","title":"Before"}],
            "forContentList":[{"id":"f1","type":"facility","title":"Signpost at the pass"}]}"""), null, null)
        check(FeedPushNotification::class.java, json("""{"actionTime":"2026-05-01T10:00:00Z","description":"Anna posted a photo",
            "image":{"id":"img1"},"pushAction":"feed","title":"New in your feed"}"""), null, null)
        check(Sign::class.java, json("""{"code":"left90","alternateCode":"keepLeft","text":"Turn left at the chapel"}"""), null, null)
        // A second sign without text, to check that its remaining fields still read and write
        // back.
        check(Sign::class.java, json("""{"code":"unknown","alternateCode":"waypointDirFlagComb"}"""), null, null)
    }
}
