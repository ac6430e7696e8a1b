package host

import android.content.Intent

/** An activity that can hand a link intent on to another app. */
interface ExternalLinkHost {
    /** Starts [intent] outside the app; false when no app can handle it. */
    fun startExternal(intent: Intent): Boolean
}
