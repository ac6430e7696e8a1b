package com.zendelix.showcase.buddybeacon

import androidx.fragment.app.Fragment

/**
 * Sends the user's buddy beacon to the buddies with these ids; without ids the buddy picker opens
 * so the user chooses them.
 */
fun sendBuddyBeacon(fragment: Fragment, buddyIds: List<String>) {
    if (buddyIds.isEmpty()) {
        BuddyBeaconNavigation.openBuddyBeacon(fragment, null)
    } else {
        val settings = BuddyBeaconSettings.Holder.getInstance(fragment.requireContext())
        settings.setRecipients(settings.recipients() + buddyIds)
    }
}
