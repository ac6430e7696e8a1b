package com.zendelix.showcase.buddybeacon

import androidx.fragment.app.Fragment
import app.userpicker.UserPickerFragment
import com.zendelix.navigation.R
import com.zendelix.showcase.framework.BaseFragment

/** Opens the buddy beacon screen: the picker of the buddies that receive the beacon. */
object BuddyBeaconNavigation {
    @JvmStatic
    fun openBuddyBeacon(fragment: Fragment?, preselectedUserIds: List<String>?) {
        val from = fragment as? BaseFragment ?: return
        val recipients = preselectedUserIds ?: BuddyBeaconSettings.Holder.getInstance(from.requireContext()).recipients().toList()
        sendToPickedUsers(from)
        from.navigator().open(UserPickerFragment.newInstance(recipients, R.string.buddybeacon_people_picker_hint), null)
    }

    /** The users picked in the people picker that [caller] opens next receive the beacon. */
    @JvmStatic
    fun sendToPickedUsers(caller: Fragment) {
        caller.parentFragmentManager.setFragmentResultListener(UserPickerFragment.FRAGMENT_REQUEST_KEY, caller) { _, result ->
            result.getStringArray(UserPickerFragment.BUNDLE_SELECTED_USER_IDS)?.takeIf { it.isNotEmpty() }?.let { sendBuddyBeacon(caller, it.toList()) }
        }
    }
}
