package app.map

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import java.io.IOException
import app.common.ColorUtils

/**
 * Adjusts every hex colour literal of a map style JSON, leaving the ref label layers untouched.
 */
object MapStyleColorPatcher {
    /**
     * Layer IDs that are kept out of the colour adjustment.
     */
    private val refLabelLayerIds = setOf(
        "motorway_ref_label",
        "primary_ref_label",
        "secondary_ref_label",
        "tertiary_ref_label",
        "construction_ref_label"
    )

    /**
     * Returns a copy of [style] with adjusted colours, or [style] itself if that fails.
     * The ref label layers are removed from [style].
     */
    @JvmStatic
    fun sanitizeStyle(style: ObjectNode): ObjectNode {
        val layersNode = style.path("layers")

        // Step 1: remove ref label layers from the tree, stashing them for later re-insertion
        val removed: MutableMap<Int, JsonNode> = LinkedHashMap()
        // i counts every element, removed or not, so each key is the layer's original index.
        if (layersNode.isArray) {
            val iterator = (layersNode as ArrayNode).iterator()
            var i = 0
            while (iterator.hasNext()) {
                val layer = iterator.next()
                val layerId = layer.path("id").asText()
                if (refLabelLayerIds.contains(layerId)) {
                    removed[i] = layer
                    iterator.remove()
                }
                i++
            }
        }

        return try {
            // Step 2: scan the serialised JSON for #RGB / #RRGGBB colour literals and adjust them;
            // short literals are expanded to the long form first
            val json = ObjectMappers.getSharedMapper().writeValueAsString(style)
            val modifiedJson = StringBuilder(json)
            var index = 0
            while (index < modifiedJson.length) {
                val hashIndex = index + 1
                // A colour literal starts with a quote followed by '#'.
                if (hashIndex < modifiedJson.length && modifiedJson[index] == '"' && modifiedJson[hashIndex] == '#') {
                    val shortEnd = index + 5
                    // A closing quote at index + 5 means a four-character "#RGB" value.
                    if (shortEnd < modifiedJson.length && modifiedJson[shortEnd] == '"') {
                        val hex = modifiedJson.substring(hashIndex, shortEnd)
                        val full = hex.replace(Regex("(\\w)"), "$1$1")
                        val newHex = adjustColor(full)
                        // Values that do not parse as colours are left unchanged.
                        if (newHex != null) modifiedJson.replace(hashIndex, shortEnd, newHex)
                    } else {
                        // A closing quote at index + 8 means "#RRGGBB": for "#336699" the opening
                        // quote is at index, '#' at index + 1 and the closing quote at index + 8.
                        val longEnd = index + 8
                        if (longEnd < modifiedJson.length && modifiedJson[longEnd] == '"') {
                            val newHex = adjustColor(modifiedJson.substring(hashIndex, longEnd))
                            if (newHex != null) modifiedJson.replace(hashIndex, longEnd, newHex)
                        }
                    }
                }
                index++
            }

            // Step 3: re-parse the modified JSON
            val reparsed = ObjectMappers.getSharedMapper().readTree(modifiedJson.toString())
            // A root that is not an object makes the method return style.
            val result = reparsed as? ObjectNode

            // Step 4: re-insert the ref label layers at their captured array positions
            if (result != null && removed.isNotEmpty()) {
                val resultLayers = result.path("layers")
                if (resultLayers.isArray) {
                    val arrayNode = resultLayers as ArrayNode
                    // Keys come out in ascending order, so each insert lands at its original
                    // index: removing 2 and 5 from seven layers and inserting at 2 then 5 restores
                    // the original order.
                    for ((key, value) in removed) {
                        arrayNode.insert(key, value)
                    }
                }
            }
            result ?: style
        } catch (e: IOException) {
            e.printStackTrace()
            style
        }
    }

    /**
     * Returns the adjusted hex form of [hex], or null if it is not a parsable colour.
     */
    private fun adjustColor(hex: String): String? {
        // A null from parsing, or from any later step, leaves that literal unchanged in the JSON.
        return ColorUtils.parseColor(hex)
            ?.let { color -> ColorUtils.adjustAlpha(color, 0.95f) }
            ?.let { color -> ColorUtils.toOpaque(color) }
            ?.let { color -> ColorUtils.toHexString(color) }
    }
}
