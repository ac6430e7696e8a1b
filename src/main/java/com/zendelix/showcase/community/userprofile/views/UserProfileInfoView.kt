/*
 * Shows a user's profile details as table rows (home region, country, outdoor qualifications,
 * website and a vCard link) and starts the vCard download through the system DownloadManager. bind
 * hides the whole table when either user blocks the other. Otherwise each row is shown only when
 * its data is present, and any shown row also makes the table visible. Taps and finished downloads
 * go out as ContentAction values to the ActionSource set through setListener. Each vCard download
 * registers its own completion receiver, kept in downloadReceivers until it fires or the view is
 * detached, when any still pending are unregistered.
 */
package com.zendelix.showcase.community.userprofile.views

import android.app.Application
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import hf.ActionSource
import hf.ContentAction
import hf.ParentAware
import app.settings.AppSettings
import fragments.UserNameFormatter
import app.dates.DateFormatterFactory
import device.NetworkUtils

class UserProfileInfoView constructor(
    context: Context,
    attrs: AttributeSet?
) : TableLayout(context, attrs), ParentAware {

    /**
     * Set by setListener; while null, taps and finished downloads are reported to no one, since
     * every use goes through a safe call.
     */
    private var listener: ActionSource? = null

    /** The receivers of downloads still running; released when the view leaves its window. */
    private val downloadReceivers = mutableListOf<BroadcastReceiver>()

    private lateinit var tableRowHomebase: TableRow
    private lateinit var tableRowCountry: TableRow
    private lateinit var tableRowQualifications: TableRow
    private lateinit var tableRowWebsite: TableRow
    private lateinit var tableRowVcard: TableRow

    private lateinit var textHomebaseRegion: TextView
    private lateinit var textCountry: TextView
    private lateinit var textOutdoorQualifications: TextView
    private lateinit var textWebsite: TextView
    private lateinit var textVcard: TextView

    init {
        initViews(context)
    }

    /**
     * Inflates the layout into this table and caches the rows and text views that bind toggles;
     * the table starts hidden at run time but stays visible in the layout editor.
     */
    private fun initViews(context: Context) {
        View.inflate(context, R.layout.user_profile_info_view, this)

        tableRowHomebase = findViewById(R.id.table_row_homebase)
        tableRowCountry = findViewById(R.id.table_row_country)
        tableRowQualifications = findViewById(R.id.table_row_qualifications)
        tableRowWebsite = findViewById(R.id.table_row_website)
        tableRowVcard = findViewById(R.id.table_row_vcard)

        textHomebaseRegion = findViewById(R.id.text_homebase_region)
        textCountry = findViewById(R.id.text_country)
        textOutdoorQualifications = findViewById(R.id.text_outdoor_qualifications)
        textWebsite = findViewById(R.id.text_website)
        textVcard = findViewById(R.id.text_vcard)

        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    override fun setListener(listener: ActionSource?) {
        this.listener = listener
    }

    /**
     * Rows are evaluated independently, so a later bind with less data hides the rows that no
     * longer apply; the table ends visible only if at least one row, vCard included, was shown.
     */
    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: DateFormatterFactory,
        user: User?
    ) {
        // Both checks are false for a null user, so a null user falls through to the row checks,
        // where every row ends hidden.
        val isUserBlockedByMe = user != null && RepositoryManager.instance(
            context
        ).socialBlocking.isBlocking(user)
        val isUserBlockingMe = user != null && RepositoryManager.instance(
            context
        ).socialBlockers.isBlocker(user)

        // The table is reset to hidden in both branches; each row block below switches it back on
        // when it shows a row.
        if (isUserBlockedByMe || isUserBlockingMe) {
            visibility = View.GONE
            return
        } else {
            visibility = View.GONE
        }

        // Homebase region

        if (user?.primaryRegion?.title.isNullOrBlank()) {
            tableRowHomebase.visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            tableRowHomebase.visibility = View.VISIBLE
            textHomebaseRegion.text = user?.primaryRegion?.title
            // The region is styled as a link and given a click handler only when this boolean
            // resource is true; otherwise it shows as plain text.
            if (context.resources.getBoolean(com.zendelix.navigation.R.bool.travel_guide__enabled)) {
                textHomebaseRegion.setTextColor(
                    ContextCompat.getColor(
                        context,
                        com.zendelix.navigation.R.color.customer_colors__link
                    )
                )
                textHomebaseRegion.setOnClickListener { view: View? ->
                    listener?.onAction(ContentAction.OPEN_HOMEBASE_REGION)
                }
            }
        }

        // Country

        if (user?.country?.title.isNullOrBlank()) {
            tableRowCountry.visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            tableRowCountry.visibility = View.VISIBLE
            textCountry.text = user?.country?.title
        }

        // Outdoor qualifications

        if (user?.outdoorQualifications.isNullOrEmpty()) {
            tableRowQualifications.visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            tableRowQualifications.visibility = View.VISIBLE
            // Qualifications without a title are skipped, so three qualifications with one
            // untitled show two titles joined by the default ", " separator.
            val formattedQualifications: MutableList<String> = mutableListOf()
            // The !! holds because the isNullOrEmpty check above already ruled out a null list.
            for (qualification in user?.outdoorQualifications!!) {
                qualification.title?.let {
                    formattedQualifications.add(it)
                }
            }
            textOutdoorQualifications.text = formattedQualifications.joinToString()
        }

        // Website

        if (user?.contact?.homepage.isNullOrBlank()) {
            tableRowWebsite.visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            tableRowWebsite.visibility = View.VISIBLE
            textWebsite.text = user?.contact?.homepage
            textWebsite.setTextColor(
                ContextCompat.getColor(
                    context,
                    com.zendelix.navigation.R.color.customer_colors__link
                )
            )
            textWebsite.setOnClickListener { view: View? ->
                listener?.onAction(ContentAction.OPEN_HOMEPAGE)
            }
        }

        // VCard

        bindVCardRow(oa, user)
    }

    /**
     * The vCard row shows only when the viewed user and the settings user from AppSettings both
     * exist, a vCard URL is returned for the user id, and neither has source id "1011".
     */
    private fun bindVCardRow(
        oa: OAX,
        user: User?
    ) {
        // The settings value is read only through an Application; any other application context
        // yields null and hides the row.
        val me = (oa.context.applicationContext as? Application)
            ?.let { AppSettings.getInstance(it).value }

        if (user != null && me != null) {

            val vCardUrl = oa.vCard().getVCardUrl(user.id)

            if (me.meta?.source?.id == "1011"
                || user.meta?.source?.id == "1011" || vCardUrl == null
            ) {
                // Hide vcard row for users of source 1011 or if no url is given
                tableRowVcard.visibility = View.GONE
                return
            }

            visibility = View.VISIBLE
            tableRowVcard.visibility = View.VISIBLE
            textVcard.setTextColor(
                ContextCompat.getColor(
                    context,
                    com.zendelix.navigation.R.color.customer_colors__link
                )
            )

            // The URL is the one resolved at bind time, and each tap starts a new download with
            // its own receiver.
            textVcard.setOnClickListener { view: View? ->
                startVCardDownload(vCardUrl, user)
            }

        } else {
            tableRowVcard.visibility = View.GONE
        }
    }

    /**
     * When offline, the tap does nothing and shows no message.
     */
    private fun startVCardDownload(url: String, user: User) {
        if (!NetworkUtils.isOnline(context)) return

        val uri = Uri.parse(url)

        if (uri != null) {

            val request = DownloadManager.Request(uri)

            // The file takes the formatted user name, so a formatted name N becomes N.vcf in the
            // public Downloads folder, and the same text is the notification title.
            val fileName = UserNameFormatter.formatName(user) + ".vcf"

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
                )
                .setTitle(fileName)
                .setDescription(context.getString(com.zendelix.navigation.R.string.preparing_download))

            val manager =
                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            // The returned id is what the receiver matches against, because
            // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, not only this one.
            val downloadId = manager.enqueue(request)
            manager.query(DownloadManager.Query().setFilterById(downloadId))?.close()

            // The receiver is added to downloadReceivers as it is registered, so
            // onDetachedFromWindow can unregister it if the view leaves its window before the
            // download ends.
            context.registerReceiver(
                DownloadCompleteReceiver(
                    downloadId
                ).also { downloadReceivers.add(it) },
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED
            )

        } else {
            Toast.makeText(context, com.zendelix.navigation.R.string.no_internet_connect, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Receivers that already handled their download removed themselves, so only pending ones are
     * unregistered here. Otherwise the context would keep holding these inner receivers, and
     * through them this detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        downloadReceivers.forEach { context.unregisterReceiver(it) }
        downloadReceivers.clear()
    }

    /**
     * An inner class, so it can reach the listener, context and downloadReceivers of the view that
     * started the download.
     */
    private inner class DownloadCompleteReceiver(
        val downloadId: Long
    ) : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            // Broadcasts for other downloads fall through and leave this receiver registered and
            // waiting.
            if (intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1
                ) == downloadId
            ) {
                // The action is reported when the file has finished downloading, not when the row
                // is tapped; a failed download ends too, and reports nothing.
                val manager = ctxt.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // Success is read back by querying this id filtered to the successful status; a
                // cursor with any row means the file arrived, while a null or empty cursor counts
                // as not successful.
                if (manager.query(DownloadManager.Query().setFilterById(downloadId).setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL))
                        ?.use { it.count > 0 } == true) {
                    listener?.onAction(ContentAction.DOWNLOAD_VCARD)
                    Toast.makeText(context, com.zendelix.navigation.R.string.download_finished, Toast.LENGTH_SHORT).show()
                }
                // Unregistering and removing from the list happen for both outcomes, so each
                // receiver handles one completion of its own download and is then released.
                context.unregisterReceiver(this)
                downloadReceivers.remove(this)
            }
        }
    }

}
