package rounding

/** Rounding steps for download sizes shown to the user, which are given in bytes. */
class SizeRounder private constructor() {

    /** The step in bytes for a step of [megabytes] (decimal MB, as sizes are displayed). */
    fun round(megabytes: Double): Double = megabytes * BYTES_PER_MB

    companion object {
        private const val BYTES_PER_MB = 1_000_000.0

        @JvmStatic
        val instance = SizeRounder()
    }
}
