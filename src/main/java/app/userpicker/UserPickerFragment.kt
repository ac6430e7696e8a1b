/*
 * Hosts a screen for searching and picking users. Text typed in the SearchToolbar, or the first
 * speech-recognition result, goes to UserPickerViewModel.search, and the view model's suggestions
 * and loading LiveData drive the adapter and the toolbar progress indicator. newInstance stores
 * the already-existing user ids and a hint string resource as arguments, and onCreate and
 * onCreateView pass them on to the adapter. The done button sends the adapter's selected ids as a
 * fragment result and closes the screen. onCreate sets up the view model and onCreateView builds
 * the adapter, both before onActivityCreated attaches the observers that use them.
 */
package app.userpicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.binding.ViewBinder
import com.zendelix.navigation.R
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.BaseModuleFragment
import com.zendelix.showcase.framework.views.SearchToolbar
import com.zendelix.showcase.framework.views.StandardButton
import app.viewmodel.UserPickerViewModel

/**
 * Lets the user search for other users and pick some of them. The ids of the picked users
 * are handed back to the caller as a fragment result.
 */
class UserPickerFragment : BaseModuleFragment(), SearchToolbar.Listener {

    companion object {

        /**
         * Callers listen on this request key and read the picked ids as a String array under
         * BUNDLE_SELECTED_USER_IDS. The array is empty when nothing was picked.
         */
        const val FRAGMENT_REQUEST_KEY = "user_picker_fragment_selected_user_ids"
        const val BUNDLE_SELECTED_USER_IDS = "selected_user_ids"
        private const val ARG_EXISTING_USERS = "existing_users"
        private const val ARG_EXISTING_USER_SELECTED_HINT = "existing_user_selected_hint"
        /**
         * Matched in onActivityResult to recognize the speech-recognition result.
         */
        private const val SPEECH_RECOGNITION_REQUEST_CODE = 20

        @JvmStatic
        fun newInstance(
            alreadyExistingUserIds: List<String>,
            @StringRes existingUserSelectedHintRes: Int,
        ): UserPickerFragment {
            return UserPickerFragment().also {
                it.arguments = Bundle().apply {
                    putInt(
                        "module_title_id",
                        R.string.buddybeacon_people_picker_heading
                    )
                    putStringArrayList(ARG_EXISTING_USERS, ArrayList(alreadyExistingUserIds))
                    putInt(ARG_EXISTING_USER_SELECTED_HINT, existingUserSelectedHintRes)
                }
            }
        }
    }

    /**
     * Assigned in onCreate. onActivityCreated and onQueryTextChanged rely on that having run
     * first.
     */
    private lateinit var viewModel: UserPickerViewModel

    private var searchToolbar: SearchToolbar? = null
    private var recyclerView: RecyclerView? = null
    private var doneButton: StandardButton? = null

    /**
     * Kept so updateItemDecoration can remove the previous decoration before adding a new one.
     * Without that, header decorations would pile up with each suggestions update.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var adapter: UserPickerAdapter? = null

    private var selectedHintRes: Int? = null

    fun updateItemDecoration() {
        itemDecoration?.let {
            recyclerView?.removeItemDecoration(it)
        }

        adapter?.createHeaderDecoration(requireContext())?.let {
            itemDecoration = it
            recyclerView?.addItemDecoration(it)
        }
    }

    override fun onQueryCleared() = Unit

    override fun onCollapsedChanged(collapsed: Boolean) = Unit

    override fun onUpClicked() =
        close()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.suggestions().observe(
            lifecycleOwner(),
            Observer { userSuggestions ->

                adapter?.run {
                    // A non-empty result gets one header, the "results" string under key 0. A null
                    // or empty result clears both the rows and the headers.
                    if (!userSuggestions.isNullOrEmpty()) {
                        val headers = mapOf(0 to getString(R.string.results))
                        setSuggestions(userSuggestions, headers)
                    } else {
                        clearSuggestions()
                    }
                }

                // Runs even after a clear, so the decoration is rebuilt from the now-empty header
                // map.
                this.updateItemDecoration()
            }
        )

        viewModel.isLoading().observe(
            lifecycleOwner(),
            Observer { pending -> searchToolbar?.setProgressVisible(pending) }
        )
    }

    override fun onCloseRequested() {
        // Close requests that arrive while the fragment is not resumed are ignored.
        if (isResumed) {
            close()
        }
    }

    override fun onQueryTextChanged(query: String?) {
        // Every text change starts a search. A null query is skipped, but an empty string is still
        // passed on.
        query?.let { viewModel.search(it) }
    }

    override fun onQueryTextSubmitted(query: String?) = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)
            .get(UserPickerViewModel::class.java)

        // Bundle.getInt returns 0 when the key is missing, so this is null only when there are no
        // arguments at all.
        selectedHintRes = arguments?.getInt(ARG_EXISTING_USER_SELECTED_HINT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        Analytics.trackScreen(null, this)

        val viewBinder = ViewBinder.inflate(
            com.zendelix.alpeadriatrail.R.layout.fragment_user_picker,
            inflater,
            container,
        )

        searchToolbar = viewBinder.findView(com.zendelix.alpeadriatrail.R.id.search_view)

        searchToolbar?.setListener(this)
        searchToolbar?.setArrowOnly(true)
        searchToolbar?.requestQueryFocus()

        doneButton = viewBinder.findView(com.zendelix.alpeadriatrail.R.id.done_button)
        doneButton?.setOnClickListener {
            val bundle = Bundle().apply {
                // If the adapter is null, the let receives null and an empty array is stored
                // instead.
                adapter?.getSelectedUserIds().let { selectedUserIds ->
                    putStringArray(
                        BUNDLE_SELECTED_USER_IDS,
                        selectedUserIds?.toTypedArray() ?: emptyArray()
                    )
                }
            }

            setFragmentResult(
                FRAGMENT_REQUEST_KEY,
                bundle
            )

            close()
        }

        recyclerView = viewBinder.findView(com.zendelix.alpeadriatrail.R.id.suggestion_list)

        adapter = UserPickerAdapter(this)

        // Falls back to an empty list when the argument is missing, so the adapter's existing-id
        // check always has a list to test.
        arguments?.getStringArrayList(ARG_EXISTING_USERS)?.also { existingUserIds ->
            adapter?.setExistingUserIds(existingUserIds.toList())
        } ?: kotlin.run {
            adapter?.setExistingUserIds(emptyList())
        }

        // The value read in onCreate is passed on here, because onCreate runs before onCreateView
        // creates the adapter.
        adapter?.setSelectedHintRes(selectedHintRes)

        recyclerView?.adapter = adapter

        return viewBinder.root().also {
            initRootView(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only the speech request is handled. Cancelled results, missing data and blank text
            // are all dropped.
            SPEECH_RECOGNITION_REQUEST_CODE ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    val spokenText = results?.firstOrNull()
                    if (spokenText != null && !spokenText.isBlank()) {
                        // The query is set through a post to the content view's message queue
                        // rather than right away.
                        contentView()?.post {
                            searchToolbar?.setQuery(spokenText, true)
                        }
                    }
                }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        return false
    }

    override fun onSpeechInputRequested() =
        startSpeechRecognition()

    private fun startSpeechRecognition() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                requireContext().resources.getString(R.string.talk_now)
            )
            // Only one result is requested, and onActivityResult takes the first entry of the
            // returned list.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }

        startActivityForResult(intent, SPEECH_RECOGNITION_REQUEST_CODE)
    }
}
