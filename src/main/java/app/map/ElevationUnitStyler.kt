package app.map

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.Locale
import app.units.UnitSystem

/**
 * Rewrites elevation label layouts in a map style JSON for imperial users: "{ele_m}" tokens
 * become "{ele_ft}", otherwise a plain "{ele}" token gets an " m" suffix.
 */
object ElevationUnitStyler {

    @JvmStatic
    fun applyUnitSystem(style: ObjectNode, unit: UnitSystem) {
        convertElevationLabels(style, unit)
    }

    private fun convertElevationLabels(style: ObjectNode, unit: UnitSystem) {
        val layers = style.path("layers")
        if (!layers.isArray) return

        layers.forEach { layer ->
            val layout = layer.path("layout")
            // Layers without an object layout are left as they are.
            if (!layout.isObject) return@forEach
            val layoutNode = layout as ObjectNode

            // The unit is resolved against the device locale; only an imperial result changes any
            // layer.
            val effectiveUnit = unit.resolve(Locale.getDefault())
            if (effectiveUnit == UnitSystem.IMPERIAL) {
                val textField = layoutNode.path("text-field").asText("")
                if (textField.contains("{ele_m}")) {
                    // "{ele_m} m" is replaced first so its suffix becomes " ft"; replacing the
                    // token alone would give "{ele_ft} m".
                    layoutNode.put("text-field", textField.replace("{ele_m} m", "{ele_ft} ft").replace("{ele_m}", "{ele_ft}"))
                } else if (textField.contains("{ele}")) {
                    layoutNode.put("text-field", textField.replace("{ele}", "{ele} m"))
                }
            }
        }
    }
}
