package userpicker

import com.zendelix.navigation.R

/** Opens the people picker of the buddy beacon, with the users who already receive it. */
object UserPickerFragment {
    @JvmStatic
    fun create(existingUserIds: List<String>?): app.userpicker.UserPickerFragment =
        app.userpicker.UserPickerFragment.newInstance(existingUserIds.orEmpty(), R.string.buddybeacon_send_my_beacon)
}
