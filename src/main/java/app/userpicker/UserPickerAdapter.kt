/*
 * Backs a RecyclerView list of user search suggestions, each row showing the full name, a circular
 * profile image loaded through Glide and a checkbox. setSuggestions replaces the rows and the
 * header map, which the decoration from createHeaderDecoration reads, and clearSuggestions empties
 * both. Checkbox changes add or remove ids in selectedUserIds, and getSelectedUserIds returns them
 * without duplicates. Ids passed to setExistingUserIds can't be checked: the box is reset and, if
 * setSelectedHintRes was given a resource, an alert shows that hint.
 */
package app.userpicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.search.UserSuggestion
import com.zendelix.showcase.framework.BaseFragment
import alert.AlertDialogFragment
import ui.headers.SectionHeaderDecoration

internal class UserPickerAdapter(private val fragment: BaseFragment) : RecyclerView.Adapter<UserPickerAdapter.SuggestionViewHolder>() {

    /**
     * The same map instance is handed to every SectionHeaderDecoration, so it is changed in place
     * with clear and putAll and never reassigned.
     */
    private val headers: MutableMap<Int, String> = HashMap()
    /**
     * Kept in toggle order; remove drops only the first match, and getSelectedUserIds removes
     * duplicates with distinct. Neither setSuggestions nor clearSuggestions touches it, so picks
     * survive new searches.
     */
    private val selectedUserIds: MutableList<String> = mutableListOf()
    /**
     * Null until the first setSuggestions call, and getItemCount reports 0 until then.
     */
    private var suggestions: MutableList<UserSuggestion>? = null

    private var existingUserIds: List<String>? = null
    private var selectedHintRes: Int? = null

    override fun getItemCount(): Int {
        return suggestions?.size ?: 0
    }

    fun clearSuggestions() {
        // Empties the list but keeps the instance, so the count drops to 0 rather than the list
        // becoming null.
        suggestions?.clear()
        headers.clear()
        notifyDataSetChanged()
    }

    fun createHeaderDecoration(context: Context) = SectionHeaderDecoration(context, headers)

    fun getSelectedUserIds(): List<String> = selectedUserIds.distinct()

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        suggestions?.get(position)?.let { suggestion ->
            holder.userNameView.text = "${suggestion.firstName} ${suggestion.lastName}"

            // Resets the image first so a recycled row doesn't keep showing the previous user's
            // picture while the new one loads.
            holder.profileImageView.setImageResource(com.zendelix.alpeadriatrail.R.drawable.user_profile_image_default)

            OAGlide.with(fragment)
                .load(
                    OAImage.builder(suggestion.primaryImage)
                        .smallSquare()
                        .build()
                )
                .priority(Priority.LOW)
                .placeholder(com.zendelix.alpeadriatrail.R.drawable.user_profile_image_default)
                .error(com.zendelix.alpeadriatrail.R.drawable.user_profile_image_default)
                .circleCrop()
                .into(holder.profileImageView)

            // The old listener is detached before isChecked is set. Otherwise restoring a recycled
            // row's state would fire the listener bound to the previous suggestion and add or
            // remove the wrong id.
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.isChecked = selectedUserIds.contains(suggestion.id)
            holder.checkBox.setOnCheckedChangeListener { _, checked ->

                // Users that are already part of the selection cannot be picked again
                existingUserIds?.let { existingUserIds ->
                    if (existingUserIds.contains(suggestion.id)) {
                        // Unchecks the box and returns before the selection is touched, so an
                        // existing id never gets into selectedUserIds.
                        holder.checkBox.isChecked = false
                        selectedHintRes?.let { selectedHintRes ->
                            AlertDialogFragment.builder()
                                .message(holder.checkBox.context.resources.getString(selectedHintRes))
                                .positiveButton(holder.checkBox.context.resources.getString(R.string.ok))
                                .cancelable(true)
                                .cancelOnTouchOutside(true)
                                .build()
                                .show(fragment.childFragmentManager, null)
                        }
                        return@setOnCheckedChangeListener
                    }
                }

                if (checked) {
                    selectedUserIds.add(suggestion.id)
                } else {
                    selectedUserIds.remove(suggestion.id)
                }
            }

            // A tap anywhere on the row flips the checkbox. That fires the listener above, so row
            // taps pass the same existing-user check.
            holder.itemView.setOnClickListener {
                val selected = holder.checkBox.isChecked
                holder.checkBox.isChecked = !selected
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        return SuggestionViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(com.zendelix.alpeadriatrail.R.layout.list_item_user_picker_suggestion, parent, false)
        )
    }

    fun setExistingUserIds(userIds: List<String>?) {
        this.existingUserIds = userIds
    }

    fun setSelectedHintRes(@StringRes hintRes: Int?) {
        this.selectedHintRes = hintRes
    }

    /**
     * Copies the input into a new mutable list, so clearSuggestions can empty it without changing
     * the caller's list.
     */
    fun setSuggestions(suggestions: List<UserSuggestion>, headers: Map<Int, String>) {
        this.headers.clear()
        this.headers.putAll(headers)

        this.suggestions = suggestions.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * The three views are looked up once when the holder is created and reused on every bind.
     */
    class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val userNameView: TextView = itemView.findViewById(com.zendelix.alpeadriatrail.R.id.user_name)
        val profileImageView: ImageView = itemView.findViewById(com.zendelix.alpeadriatrail.R.id.profile_image)
        val checkBox: CheckBox = itemView.findViewById(com.zendelix.alpeadriatrail.R.id.check_box)
    }
}
