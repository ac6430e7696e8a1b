package config

import android.content.Context
import android.content.res.Configuration

/** A copy of the device configuration (orientation, screen size, night mode) taken when the screen was set up. */
class ConfigHelper private constructor(val configuration: Configuration) {
    companion object {
        @JvmStatic
        fun create(context: Context) = ConfigHelper(Configuration(context.resources.configuration))
    }
}
