/*
 * Turns location updates from tracking into an inspection task that lists the snippets the user
 * has come near. On construction it fetches the responsible facility snippets into the shared
 * SnippetCache and reports the outcome to the data listener. Each location update then looks up
 * snippets under the latest fix and passes them to recordSnippets. The first batch creates a task
 * and later batches update it, while the saving flag blocks new batches as a request runs.
 * Snippets leave the cache only after the server returns the saved task, so saved snippets are not
 * found again.
 */
package app.inspection

import android.app.Application
import android.content.Context
import android.location.Location
import app.dates.DateFormatterFactory
import app.settings.AppSettings
import app.tracking.IxvaVio
import app.util.toApiLocation
import app.util.toContentReference
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Track
import java.text.DateFormat
import java.util.Date

class InspectionTracker(private val context: Context) : IxvaVio.Listener {

    interface DataListener {
        fun onResult(success: Boolean)
    }

    private var track: Track? = null
    /**
     * Holds the server's copy of the task after the last successful create or update. It stays
     * null until the first create succeeds, and while it is null recordSnippets creates a task
     * instead of updating one.
     */
    private var task: Task? = null
    /**
     * This is true from the moment a create or update starts until its callback runs.
     */
    private var saving = false

    private var dataListener: DataListener? = null

    init {
        SnippetCache.ensureIndex()

        val requestFacilitySnippets = OAX(context)
            .cms()
            .communityAddon()
            .fetchResponsibleFacilitySnippets()

        requestFacilitySnippets.async { snippets ->
            if (snippets.isNullOrEmpty()) {
                // The listener is read when the result arrives, so only a listener set by then is
                // told. A null or empty result counts as failure.
                dataListener?.onResult(false)
            } else {
                SnippetCache.addSnippets(snippets)
                dataListener?.onResult(true)
            }
        }
    }

    fun addNearbySnippets(location: ApiLocation) {
        val nearbySnippets = SnippetCache.findSnippetsNear(location)
        if (nearbySnippets.isEmpty()) {
            return
        }
        recordSnippets(nearbySnippets)
    }

    fun recordSnippets(snippetsAchieved: List<OoiSnippet>?) {
        if (snippetsAchieved.isNullOrEmpty()) {
            return
        }

        // Snippets that arrive while a create or update request is pending are dropped, not queued.
        // They stay in SnippetCache, so a later location update can find them again.
        if (saving) {
            // not handling additional achievements at the moment
            return
        }

        task?.also { task ->
            // updating existing task
            updateTask(snippetsAchieved)
            return@recordSnippets
        }

        // creating new task
        saving = true

        val dateString =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date())
        // The title uses a device-locale medium date and short time. dateOfInspection gets the
        // formatter's date-time string for nearly the same moment.
        val title = context.getString(R.string.inspectionOn) + " " + dateString
        val now = DateFormatterFactory.create(context).dateTime().millis(System.currentTimeMillis()).format()

        var task = Task.builder()
            .isOpen(false)
            .title(title)
            .dateOfInspection(now)
            .assignees(listOf(AppSettings.getInstance((context.applicationContext as Application)).value))
            .forContentList(snippetsAchieved.map { it.toContentReference() })
            .build()
        // A track is linked only if setTrack ran before the first snippets were recorded.
        // updateTask builds on the stored task and does not add a track.
        track?.also { track ->
            task = task.newBuilder()
                .relatedTrack(track)
                .build()
        }

        val request = RepositoryManager.instance(context).tasks.create(task)
        // On failure the snippets stay in the cache and task stays null, so a later location can
        // try the creation again.
        request?.async(ResultListener<Task?> { task ->
            if (task != null) {
                this.task = task
                SnippetCache.removeSnippets(snippetsAchieved)
            }
            saving = false
        })
    }

    private fun updateTask(snippetsAchieved: List<OoiSnippet>) {
        val task = this.task ?: return
        val achieved = snippetsAchieved.map { it.toContentReference() }
        val taskRepository = RepositoryManager.instance(context).tasks

        // Merging keeps earlier content and drops repeats. For example, existing [A, B] plus
        // achieved [B, C] gives [A, B, C].
        val updatedTask = task.newBuilder()
            .forContentList((task.forContentList + achieved).distinct())
            .build()

        val request = taskRepository.update(updatedTask)
        saving = true
        request?.async(ResultListener<Task?> { task ->
            if (task != null) {
                this.task = task
                SnippetCache.removeSnippets(snippetsAchieved)
            }
            saving = false
        })
    }

    /* IxvaVio.Listener implementation */

    override fun onStateChanged(previous: IxvaVio.State, current: IxvaVio.State) {}
    override fun onLocationsUpdated(locations: List<Location>) {
        // Nothing is looked up when the list is empty.
        val currentLocation = locations.lastOrNull() ?: return
        addNearbySnippets(currentLocation.toApiLocation())
    }
    override fun onDataUpdated(data: DataCollectorBundle) {}
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}

    // -- API

    fun getTask(): Task? {
        return task
    }

    fun reset() {
        // SnippetCache is a single shared object, so this empties the index for every user of it.
        // Facility snippets are not fetched again here, so lookups find nothing until addSnippets
        // runs.
        SnippetCache.clearIndex()
        task = null
        track = null
        saving = false
    }

    fun setTrack(track: Track) {
        this.track = track
    }

    fun setDataListener(listener: DataListener) {
        dataListener = listener
    }

}
