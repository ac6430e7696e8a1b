package app.ui

import android.content.Context

/** Adding a facility from the map: the facility editor for a new facility. */
class AddFacilityFragment private constructor() {
    companion object {
        @JvmStatic
        fun newInstance(context: Context): EditFacilityFragment = EditFacilityFragment.newInstance(null)
    }
}
