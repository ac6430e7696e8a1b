package app.ui

import android.os.Bundle

/** The track editor opened after recording or from a track's detail page. */
class TrackEditorModuleFragment : EditTrackModuleFragment() {
    /** Where the editor was opened from. */
    enum class Origin { TRACK_RECORDER, DETAIL }

    /** Once saved, an editor opened to close after save goes back to where the user came from. */
    override fun onSaved() {
        if (arguments?.getBoolean("close_after_save") == true) super.onSaved()
    }

    companion object {
        /**
         * Edits the track [trackId]. [closeAfterSave] leaves the editor once saved; [recordingTrackId]
         * is the track still being recorded and [defaultCategory] the category id new tracks get.
         */
        @JvmStatic
        fun newInstance(trackId: String, origin: Origin, closeAfterSave: Boolean, recordingTrackId: String?, defaultCategory: String?) =
            TrackEditorModuleFragment().apply {
                arguments = Bundle().apply {
                    putString("ooi_id", trackId)
                    putString("origin", origin.name)
                    putBoolean("close_after_save", closeAfterSave)
                    putString("recording_track_id", recordingTrackId)
                    putString("default_category", defaultCategory)
                }
            }
    }
}
