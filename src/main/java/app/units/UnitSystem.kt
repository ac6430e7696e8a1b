package app.units

import java.util.Locale

/** Metric or imperial units; [AUTO] follows the user's country. */
enum class UnitSystem {
    METRIC, IMPERIAL, AUTO;

    /** The concrete system for [locale]: AUTO is imperial in the US, Liberia and Myanmar. */
    fun resolve(locale: Locale): UnitSystem = when {
        this != AUTO -> this
        locale.country in IMPERIAL_COUNTRIES -> IMPERIAL
        else -> METRIC
    }

    private companion object {
        val IMPERIAL_COUNTRIES = setOf("US", "LR", "MM")
    }
}
