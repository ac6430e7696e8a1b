/*
 * Maps a MyPageAction to what a MyPage screen needs: the SnippetListFragment list configurations,
 * two tab titles, an optional menu item id and an offline-hint flag returned as 0 or 1.
 * createListConfig builds the main list for an action, mostly from sync repository queries sorted
 * newest first, while createDownloadsListConfig builds a second list from downloaded content for a
 * smaller set of actions. The helper keeps no state beyond the constructor context, so its methods
 * can be called in any order and repeatedly. Connectivity, app settings and the plans sync
 * timestamp are read at call time, so results reflect the moment of each call.
 */
package app.mypage

import android.app.Activity
import android.content.Context
import com.zendelix.navigation.R
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.PlansRepositoryQuery
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery
import com.zendelix.sdk.api.sync.query.RoutesRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.ConnectivityHelper
import app.emptystate.EmptyStateBuilder
import mypage.MyPageAction
import mypage.SyncQueryFactory
import app.settings.AppSettings
import app.snippet.SnippetListFragment
import utils.ValueUtils
import com.zendelix.alpeadriatrail.R as AppR

/**
 * Builds list configurations and tab setup for MyPage actions.
 */
class MyPageActionHelper(val context: Context) {

    /**
     * Returns 1 if there is no network connection and the settings value or
     * destination_app__enabled is set, otherwise 0. Always 0 for downloads.
     */
    fun shouldShowOfflineHint(activity: Activity, action: MyPageAction?): Int {
        // Settings and resources come from the passed activity, while the network check below uses
        // the helper's constructor context, so the two contexts can differ.
        val downloadsEnabled = ValueUtils.isTrue(AppSettings.getInstance(activity.application).value)

        // Read as a platform boolean resource; it is evaluated even when the action turns out to
        // be OPEN_DOWNLOADS and the result is discarded.
        val destinationAppEnabled = activity.resources.getBoolean(R.bool.destination_app__enabled)

        // Either flag alone is enough; the connectivity check below still has to fail before the
        // hint is shown.
        val showHint = downloadsEnabled || destinationAppEnabled

        // A null action skips this check entirely and falls through to the connectivity test, so
        // null behaves like any non-download action.
        action?.let {
            when (it) {
                // Returns before connectivity is queried, so the downloads screen gets 0 even when
                // offline with both flags set.
                MyPageAction.OPEN_DOWNLOADS -> return 0
                else -> {}
            }
        }

        // Example: action OPEN_COMMENTS, setting false, resource true, no network gives showHint
        // true and a result of 1; with network available the result is 0 regardless of the flags.
        if (!ConnectivityHelper.isNetworkAvailable(context) && showHint) {
            return 1
        }

        return 0
    }

    /**
     * Returns the menu item ID for the given action, or null if no specific menu item.
     */
    fun getMenuItemId(action: MyPageAction): Int? {
        // Only OPEN_DOWNLOADS has a dedicated menu item; every other action, including the other
        // list actions, yields null.
        return when (action) {
            MyPageAction.OPEN_DOWNLOADS -> AppR.id.item_download
            else -> null
        }
    }

    /**
     * Creates the ListConfig for the given MyPage action.
     * Returns null if the action is not supported.
     */
    fun createListConfig(action: MyPageAction): SnippetListFragment.ListConfig? {
        // The factory is fetched on every call, even when the action ends in the null branch.
        val syncQueryFactory = SyncQueryFactory.getInstance(context)

        // Every repository-backed branch below sorts by "createdAt desc" and, except comments,
        // passes 2500 as the second argument of limitedRepositoryQuery; a change to either must be
        // repeated in each branch to stay consistent.
        return when (action) {
            MyPageAction.OPEN_CONDITIONS -> {
                SnippetListFragment.builder()
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.conditions_empty)
                            .title(context.getString(R.string.conditions_no_content))
                            .build()
                    )
                    .menus(AppR.menu.delete_menu, AppR.menu.bookmark_menu)
                    .limitedRepositoryQuery(
                        syncQueryFactory.create(
                            ConditionsRepositoryQuery.builder()
                                .filterQuery(FilterQueryX.builder()
                                    .set("sortedBy", "createdAt desc")
                                    .build())
                                .build()),
                        2500
                    )
            }

            // Comments use plain repositoryQuery without the 2500 argument and set no menus,
            // unlike the other synced lists.
            MyPageAction.OPEN_COMMENTS -> {
                SnippetListFragment.builder()
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.comments_empty)
                            .title(context.getString(R.string.notice_no_comments))
                            .build()
                    )
                    .repositoryQuery(
                        syncQueryFactory.create(
                            CommentsRepositoryQuery.builder()
                                .filterQuery(FilterQueryX.builder()
                                    .set("sortedBy", "createdAt desc")
                                    .build())
                                .build())
                    )
            }

            // Images are the only list laid out as a four-column grid without dividers and with
            // paging turned off, and they offer the download menu instead of the bookmark menu.
            MyPageAction.OPEN_IMAGES -> {
                SnippetListFragment.builder()
                    .gridColumns(4)
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.images_empty)
                            .title(context.getString(R.string.notice_noImages))
                            .build()
                    )
                    .menus(AppR.menu.delete_menu, AppR.menu.download_menu)
                    .showDividers(false)
                    .limitedRepositoryQuery(
                        syncQueryFactory.create(
                            ImagesRepositoryQuery.builder()
                                .filterQuery(FilterQueryX.builder()
                                    .set("sortedBy", "createdAt desc")
                                    .build())
                                .build()),
                        2500
                    )
                    .pagingEnabled(false)
            }

            // Downloads use no sync query; refresh is disabled and the rename menu appears only
            // here. The downloadsQuery flags are the reverse of those used for the same action in
            // createDownloadsListConfig.
            MyPageAction.OPEN_DOWNLOADS -> {
                SnippetListFragment.builder()
                    .menus(AppR.menu.rename, AppR.menu.delete_menu, AppR.menu.remove_from_account)
                    .refreshEnabled(false)
                    .downloadsQuery(false, true, 2500)
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.ic_map_download_64dp)
                            .iconBackground(AppR.drawable.ic_circle_gray_c7)
                            .title(context.getString(R.string.mypage_downloads_nothingfound_title))
                            .message(context.getString(R.string.mypage_downloads_nothingfound_message))
                            .build()
                    )
            }

            // Tracks, routes, plans and POIs share the same shape here and differ only in icons,
            // empty-state text and repository query type.
            MyPageAction.OPEN_TRACKS -> {
                SnippetListFragment.builder()
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.ic_menu_record_white_64dp)
                            .iconBackground(AppR.drawable.ic_circle_gray_c7)
                            .title(context.getString(R.string.myTracks_empty_title))
                            .build()
                    )
                    .menus(AppR.menu.delete_menu, AppR.menu.bookmark_menu)
                    .limitedRepositoryQuery(
                        syncQueryFactory.create(
                            TracksRepositoryQuery.builder()
                                .filterQuery(FilterQueryX.builder()
                                    .set("sortedBy", "createdAt desc")
                                    .build())
                                .build()),
                        2500
                    )
            }

            MyPageAction.OPEN_ROUTES -> {
                SnippetListFragment.builder()
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.tours_empty)
                            .title(context.getString(R.string.myTours_empty_title))
                            .build()
                    )
                    .menus(AppR.menu.delete_menu, AppR.menu.bookmark_menu)
                    .limitedRepositoryQuery(
                        syncQueryFactory.create(
                            RoutesRepositoryQuery.builder()
                                .filterQuery(FilterQueryX.builder()
                                    .set("sortedBy", "createdAt desc")
                                    .build())
                                .build()),
                        2500
                    )
            }

            // The plans empty-state title depends on the plans repository's sync state, read once
            // when this config is built, not when the list is shown.
            MyPageAction.OPEN_PLANS -> {
                SnippetListFragment.builder()
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.ic_tour_planner_white_64dp)
                            .iconBackground(AppR.drawable.ic_circle_gray_c7)
                            .title(if (RepositoryManager.instance(context).plans.lastSyncTimestamp() == null) {
                                // Chosen when lastSyncTimestamp() is null, so an empty list before
                                // any plans sync gets a different message than one after a sync.
                                context.getString(R.string.sync_offline_plans_message)
                            } else {
                                // Reached once any sync timestamp exists, so an empty list then
                                // counts as having no plans.
                                context.getString(R.string.myPlans_empty_title)
                            })
                            .build()
                    )
                    .menus(AppR.menu.delete_menu, AppR.menu.bookmark_menu)
                    .limitedRepositoryQuery(
                        syncQueryFactory.create(
                            PlansRepositoryQuery.builder()
                                .filterQuery(FilterQueryX.builder()
                                    .set("sortedBy", "createdAt desc")
                                    .build())
                                .build()),
                        2500
                    )
            }

            // POIs follow the same synced pattern as tracks and routes, with the bookmark and
            // delete menus.
            MyPageAction.OPEN_POIS -> {
                SnippetListFragment.builder()
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.pois_empty)
                            .title(context.getString(R.string.myPois_empty_title))
                            .build()
                    )
                    .menus(AppR.menu.delete_menu, AppR.menu.bookmark_menu)
                    .limitedRepositoryQuery(
                        syncQueryFactory.create(
                            PoisRepositoryQuery.builder()
                                .filterQuery(FilterQueryX.builder()
                                    .set("sortedBy", "createdAt desc")
                                    .build())
                                .build()),
                        2500
                    )
            }

            else -> null
        }
    }

    /**
     * Creates the list config for the downloaded content of the given action.
     * Returns null if the action is not supported.
     */
    fun createDownloadsListConfig(action: MyPageAction): SnippetListFragment.ListConfig? {
        // Only downloads, tracks, routes, POIs and plans are handled; comments, conditions and
        // images fall to the null branch, so callers must expect null for them.
        return when (action) {
            // Every branch here disables refresh and uses the delete and remove-from-account
            // menus, and each empty state reuses the same downloads "nothing found" title and
            // message.
            MyPageAction.OPEN_DOWNLOADS -> {
                // Same builder as the OPEN_DOWNLOADS branch of createListConfig but with the two
                // downloadsQuery flags swapped and without the rename menu.
                SnippetListFragment.builder()
                    .menus(AppR.menu.delete_menu, AppR.menu.remove_from_account)
                    .refreshEnabled(false)
                    .downloadsQuery(true, false, 2500)
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.ic_download_64dp)
                            .iconBackground(AppR.drawable.ic_circle_gray_c7)
                            .title(context.getString(R.string.mypage_downloads_nothingfound_title))
                            .message(context.getString(R.string.mypage_downloads_nothingfound_message))
                            .build()
                    )
            }

            // Downloaded tracks use downloadedOoisQuery with OoiType.TRACK; the first, second,
            // third and sixth arguments are the same across all four object branches.
            MyPageAction.OPEN_TRACKS -> {
                SnippetListFragment.builder()
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.ic_menu_record_white_64dp)
                            .iconBackground(AppR.drawable.ic_circle_gray_c7)
                            .title(context.getString(R.string.mypage_downloads_nothingfound_title))
                            .message(context.getString(R.string.mypage_downloads_nothingfound_message))
                            .build()
                    )
                    .refreshEnabled(false)
                    .menus(AppR.menu.delete_menu, AppR.menu.remove_from_account)
                    .downloadedOoisQuery(true, false, true, OoiType.TRACK, false, 2500)
            }

            // Routes query OoiType.TOUR with the fifth argument false.
            MyPageAction.OPEN_ROUTES -> {
                SnippetListFragment.builder()
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.tours_empty)
                            .title(context.getString(R.string.mypage_downloads_nothingfound_title))
                            .message(context.getString(R.string.mypage_downloads_nothingfound_message))
                            .build()
                    )
                    .refreshEnabled(false)
                    .menus(AppR.menu.delete_menu, AppR.menu.remove_from_account)
                    .downloadedOoisQuery(true, false, true, OoiType.TOUR, false, 2500)
            }

            // POIs query OoiType.POI with the same flag pattern as tracks and routes.
            MyPageAction.OPEN_POIS -> {
                SnippetListFragment.builder()
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.pois_empty)
                            .title(context.getString(R.string.mypage_downloads_nothingfound_title))
                            .message(context.getString(R.string.mypage_downloads_nothingfound_message))
                            .build()
                    )
                    .refreshEnabled(false)
                    .menus(AppR.menu.delete_menu, AppR.menu.remove_from_account)
                    .downloadedOoisQuery(true, false, true, OoiType.POI, false, 2500)
            }

            // Plans also query OoiType.TOUR and differ from the routes branch only in the fifth
            // argument, true here, so that flag alone separates plans from routes in this query.
            MyPageAction.OPEN_PLANS -> {
                SnippetListFragment.builder()
                    .emptyState(
                        EmptyStateBuilder.builder()
                            .icon(AppR.drawable.ic_tour_planner_white_64dp)
                            .iconBackground(AppR.drawable.ic_circle_gray_c7)
                            .title(context.getString(R.string.mypage_downloads_nothingfound_title))
                            .message(context.getString(R.string.mypage_downloads_nothingfound_message))
                            .build()
                    )
                    .refreshEnabled(false)
                    .menus(AppR.menu.delete_menu, AppR.menu.remove_from_account)
                    .downloadedOoisQuery(true, false, true, OoiType.TOUR, true, 2500)
            }

            else -> null
        }
    }

    /**
     * Returns the tab titles for the given action.
     */
    fun getTabTitles(action: MyPageAction): List<String> = when (action) {
        // These four actions, like OPEN_DOWNLOADS, have both a main config and a downloads config,
        // and each gets exactly two titles.
        MyPageAction.OPEN_TRACKS,
        MyPageAction.OPEN_ROUTES,
        MyPageAction.OPEN_POIS,
        MyPageAction.OPEN_PLANS -> {
            // Titles come from shared strings, so every one of these four actions shows the same
            // pair of tab labels.
            listOf(context.getString(R.string.all), context.getString(R.string.my_downloads))
        }
        // Downloads get their own pair of labels instead of the all/my-downloads pair used for the
        // content actions.
        MyPageAction.OPEN_DOWNLOADS -> {
            listOf(context.getString(R.string.maps), context.getString(R.string.contents))
        }
        else -> {
            // The fallback covers comments, conditions, images and any other action; it still
            // returns two titles even though createDownloadsListConfig returns null for comments,
            // conditions and images.
            listOf(context.getString(R.string.maps), context.getString(R.string.list))
        }
    }

    companion object
}
