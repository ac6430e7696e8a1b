package banner

/** Handles the button of a profile banner. */
interface ProfileBannerListener {
    fun openUrl(url: String)
}
