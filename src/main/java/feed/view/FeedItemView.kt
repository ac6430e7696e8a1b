/*
 * Displays one feed entry in a view that can be bound again for other items: the constructor
 * inflates the layout and caches its child views, and bind fills them from a FeedItem. bind works
 * top to bottom through five areas: sizing for notification or regular items, the header
 * (organization, actor or promoting organization), the action line with its remote icon, promoted
 * push content, and the comment area in Q&A or review form. It ends with the embedded
 * OoiSnippetView. Click listeners are stored through setters and read only when a click happens,
 * so they may be set before or after bind. Because the same view can be bound again, most branches
 * set visibility, drawables and listeners explicitly. itemPadding, computed early in bind, is the
 * shared start offset later applied to the image previews and the snippet.
 */
package feed.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.alpeadriatrail.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue
import com.zendelix.sdk.objects.feed.CommentFeedItem
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.PushToFeedItem
import com.zendelix.sdk.objects.feed.SnippetFeedItem
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.framework.ThemeUtils
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.framework.views.StandardButton
import app.common.ColorUtils
import app.display.DisplayUtils
import display.ScreenDensity
import feeditems.FeedItemSnippets
import app.dates.DateFormatterFactory
import gallery.ImageGallery
import imageloading.loadImage
import java.util.Locale
import kotlin.math.roundToInt
import share.ShareableContent
import app.snippet.SnippetActionListener
import strings.AlertDialogFactory
import locale.Localizer

/**
 * The view is only built in code with a Context, so the lint check for the XML constructors is
 * suppressed; it implements ShareableItem but offers no shared elements.
 */
@SuppressLint("ViewConstructor")
public class FeedItemView public constructor(context: Context) : ConstraintLayout(context), ShareableContent.ShareableItem {

    private var authorText: TextView? = null
    private var authorImage: ImageView? = null

    /**
     * When true, bind prefixes the author text with the snippet, organization and actor ids.
     */
    private var debugShowIds: Boolean = false
    private var sourceText: TextView? = null
    private var sourceSeparator: TextView? = null
    private var actionText: TextView? = null
    private var actionTimeText: TextView? = null

    private var recommendedText: TextView? = null

    private var promotedOrgDetails: LinearLayout? = null
    private var promotedAuthorImage: ImageView? = null
    private var promotedAuthorText: TextView? = null

    private var promotedContent: LinearLayout? = null
    private var promotedTitle: TextView? = null
    private var promotedDescription: TextView? = null
    private var promotedImageLayout: ViewGroup? = null
    private var promotedImage: ImageView? = null
    private var promotedButton: StandardButton? = null

    private var qaParentText: TextView? = null
    private var qaCommentText: TextView? = null
    private var qaLineVertical: View? = null
    private var qaLineHorizontal: View? = null
    private var answerButton: StandardButton? = null
    /**
     * Read inside the answer button's click lambda at click time, not when bind runs.
     */
    private var onAnswerClickListener: View.OnClickListener? = null

    private var reviewCommentText: TextView? = null
    private var reviewRatingView: RatingView? = null
    private var reviewLineVertical: View? = null

    /**
     * Preview image views found in the layout, in order; assigned in initViews during
     * construction, and it may hold fewer than five entries.
     */
    private lateinit var imagePreviews: List<ImageView>
    private var imagePreview1: ImageView? = null
    private var imagePreview2: ImageView? = null
    private var imagePreview3: ImageView? = null
    private var imagePreview4: ImageView? = null
    private var imagePreview5: ImageView? = null
    private var additionalImageText: TextView? = null
    /**
     * Last Glide target used for the action icon; bind clears it before a new load so a pending
     * load from an earlier item is cancelled.
     */
    private var actionIconTarget: DrawableTarget? = null

    private var authorClickableLayout: FrameLayout? = null

    private var ooiClickableLayout: FrameLayout? = null

    private var ooiSnippetView: OoiSnippetView? = null
    private var snippetContainer: LinearLayout? = null

    /**
     * These are read inside click lambdas at click time, so replacing one after bind takes effect
     * without binding again.
     */
    private var onAuthorClickListener: OnClickListener? = null
    private var onFeedItemClickListener: OnClickListener? = null
    private var onCommentClickListener: OnClickListener? = null

    private var onImageClickListener: ImageGallery.OnImageClickListener? = null

    init {
        initViews(context)
    }

    /**
     * Inflates list_item_feed with this view as parent, so its children are attached directly,
     * then caches the child views; findViewById returns null for an id missing from the layout,
     * which is why the fields are nullable and used with ?.
     */
    private fun initViews(context: Context) {

        inflate(context, R.layout.list_item_feed, this)

        // Fills the parent's width and wraps its content's height; a view built in code has no
        // layout params of its own until they are set.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        authorImage = findViewById(R.id.image_author)

        // Resolves the theme's selectableItemBackground to a resource id and uses it as the author
        // image's foreground, giving touch feedback over the image.
        val typedValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)

        authorImage?.foreground = ContextCompat.getDrawable(context, typedValue.resourceId)

        authorText = findViewById(R.id.text_author)

        sourceText = findViewById(R.id.text_source)
        sourceSeparator = findViewById(R.id.text_source_separator)
        actionText = findViewById(R.id.text_action)
        actionTimeText = findViewById(R.id.text_action_time)

        qaParentText = findViewById(R.id.qa_comment_parent_text)
        qaCommentText = findViewById(R.id.qa_comment_text)
        qaLineVertical = findViewById(R.id.qa_comment_line_vertical)
        qaLineHorizontal = findViewById(R.id.qa_comment_line_horizontal)
        answerButton = findViewById(R.id.button_answer)

        reviewRatingView = findViewById(R.id.review_comment_rating_view)
        reviewCommentText = findViewById(R.id.review_comment_text)
        reviewLineVertical = findViewById(R.id.review_comment_line_vertical)

        imagePreview1 = findViewById(R.id.image_preview_1)
        imagePreview2 = findViewById(R.id.image_preview_2)
        imagePreview3 = findViewById(R.id.image_preview_3)
        imagePreview4 = findViewById(R.id.image_preview_4)
        imagePreview5 = findViewById(R.id.image_preview_5)

        // listOfNotNull drops any preview missing from the layout, so loadImagePreviews works with
        // however many of the five were found.
        imagePreviews = listOfNotNull(
            imagePreview1,
            imagePreview2,
            imagePreview3,
            imagePreview4,
            imagePreview5
        )

        additionalImageText = findViewById(R.id.image_preview_additional_text)

        ooiSnippetView = findViewById(R.id.content)
        snippetContainer = findViewById(R.id.ooi_snippet_container)

        authorClickableLayout = findViewById(R.id.layout_clickable_author)
        ooiClickableLayout = findViewById(R.id.clickable_ooi_layout)

        recommendedText = findViewById(R.id.text_recommended)

        promotedOrgDetails = findViewById(R.id.promoted_org_details)
        promotedAuthorImage = findViewById(R.id.image_promoted_author)
        promotedAuthorText = findViewById(R.id.text_promoted_author)

        promotedContent = findViewById(R.id.promoted_content)
        promotedTitle = findViewById(R.id.promoted_title)
        promotedDescription = findViewById(R.id.promoted_description)
        promotedImageLayout = findViewById(R.id.promoted_image_layout)
        promotedImage = findViewById(R.id.promoted_image)
        promotedButton = findViewById(R.id.promoted_button)
    }

    /**
     * Only read inside bind, so a change shows from the next bind call.
     */
    fun setDebugShowIds(debugShowIds: Boolean) {
        this.debugShowIds = debugShowIds
    }

    fun setOnAuthorClickListener(onAuthorClickListener: OnClickListener?) {
        this.onAuthorClickListener = onAuthorClickListener
    }

    fun setOnFeedItemClickListener(onFeedItemClickListener: OnClickListener?) {
        this.onFeedItemClickListener = onFeedItemClickListener
    }

    fun setOnCommentClickListener(onCommentClickListener: OnClickListener?) {
        this.onCommentClickListener = onCommentClickListener
    }

    fun setOnImageClickListener(onImageClickListener: ImageGallery.OnImageClickListener?) {
        this.onImageClickListener = onImageClickListener
    }

    fun setOnAnswerClickListener(onAnswerClickListener: OnClickListener?) {
        this.onAnswerClickListener = onAnswerClickListener
    }

    private var snippetActionListener: SnippetActionListener? = null

    fun setOnSnippetActionListener(snippetActionListener: SnippetActionListener?) {
        this.snippetActionListener = snippetActionListener
    }

    /**
     * Only consulted for notification items: true gives them a light gray background, false leaves
     * the background as it is.
     */
    var useDifferentColorForNotificationFeedItems: Boolean = true

    /**
     * Returns a new empty list each time, so sharing this item involves no shared-element views.
     */
    override fun getSharedElements(vararg extras: Any?): MutableList<Pair<View, String>> {
        return mutableListOf()
    }

    /**
     * Fills each area of the row from feedItem in a fixed order, because itemPadding is set by the
     * sizing step and possibly by the comment step and then read by the image previews and the
     * snippet. oa builds the action icon URL and, with formatter and glideRequests, is handed on
     * to the snippet view.
     */
    fun bind(
        oa: OAX,
        fragmentManager: FragmentManager,
        glideRequests: GlideRequests,
        formatter: DateFormatterFactory,
        feedItem: FeedItem
    ) {
        // Start offset in pixels for previews and snippet: preview size plus 8dp for notification
        // items, 0 otherwise, and recomputed for Q&A comments.
        var itemPadding: Int
        val isNotificationFeed = feedItem.displayType == FeedItem.DisplayType.NOTIFICATION

        if (isNotificationFeed) {
            // 16dp in pixels, rounded; at a density of 2.0 this is 32.
            val paddingAdjusted = DisplayUtils.dpToPxFloat(context, 16f).roundToInt()
            val userPreviewSize: Int =
                context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size_notification_feed)

            // Reassigning layoutParams after changing them makes the view request a new layout,
            // which changing the fields alone does not.
            authorImage?.layoutParams?.apply {
                height = userPreviewSize
                width = userPreviewSize
                authorImage?.layoutParams = this
            }
            if (useDifferentColorForNotificationFeedItems) {
                setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_f3))
            }

            (qaLineVertical?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                // Centres the Q&A thread line under the author image: start padding plus half the
                // image minus half the line. With 32px padding, an 80px image and a 4px line the
                // margin is 32 + 40 - 2 = 70.
                marginStart =
                    paddingAdjusted + (userPreviewSize / 2f).roundToInt() - (this.width / 2f).roundToInt()
                qaLineVertical?.layoutParams = this
            }

            // Review text, rating and line are pushed past the author image, e.g. 32 + 80 = 112px
            // with the numbers above.
            listOf(reviewCommentText, reviewRatingView, reviewLineVertical).forEach { view ->
                (view?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    marginStart = paddingAdjusted + userPreviewSize
                    view?.layoutParams = this
                }
            }

            (reviewLineVertical?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                // Runs after the loop, so the review line ends up at just the image size rather
                // than padding plus size.
                marginStart = userPreviewSize
                reviewLineVertical?.layoutParams = this
            }

            // An 80px image at density 2.0 gives 80 + 16 = 96.
            itemPadding = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size_notification_feed) + DisplayUtils.dpToPx(context, 8f)
        } else {
            val paddingAdjusted = DisplayUtils.dpToPxFloat(context, 16f).roundToInt()
            val userPreviewSize: Int =
                context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size_feed)
            // Fixed 24dp offset for the review text and rating in the regular layout, independent
            // of the author image size.
            val userPreviewOffset: Int = DisplayUtils.dpToPx(context, 24f)

            authorImage?.layoutParams?.apply {
                height = userPreviewSize
                width = userPreviewSize
                authorImage?.layoutParams = this
            }

            (qaLineVertical?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                marginStart =
                    paddingAdjusted + (userPreviewSize / 2f).roundToInt() - (this.width / 2f).roundToInt()
                qaLineVertical?.layoutParams = this
            }

            listOf(reviewCommentText, reviewRatingView).forEach { view ->
                (view?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    marginStart = paddingAdjusted + userPreviewOffset
                    view?.layoutParams = this
                }
            }

            (reviewLineVertical?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                marginStart = paddingAdjusted
                reviewLineVertical?.layoutParams = this
            }

            // Clears a gray background that an earlier notification bind may have left on this
            // view.
            background = null
            itemPadding = 0
        }

        recommendedText?.apply {
            // Promoted items show a tag: the item's own displayTag when present, else the default
            // recommended string.
            if (feedItem.displayType.equals(FeedItem.DisplayType.PROMOTED)) {
                visibility = View.VISIBLE
                text = feedItem.displayTag ?: context.getString(R.string.feedfollow_recommended)
            } else {
                visibility = View.GONE
            }
        }

        // The organization wins when both are set; with neither, the header is hidden and only a
        // promoting organization on a SnippetFeedItem can be shown.
        val author = feedItem.header?.chronicleOrganization
        val actor = feedItem.header?.chronicleActor

        if (author != null) {
            // Hides the promoted organization row that an earlier promoted bind may have shown.
            promotedOrgDetails?.visibility = GONE
            authorText?.visibility = View.VISIBLE
            authorText?.text = author.title
            // The end drawable is set or cleared in both cases, so a verified badge from an
            // earlier item does not stay.
            if (author.hasLabel(Label.VERIFIED)) {
                authorText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.ic_verified, 0
                )
            } else {
                authorText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, 0, 0
                )
            }


            authorClickableLayout?.setOnClickListener { onAuthorClickListener?.onClick(it) }

            authorImage?.visibility = View.VISIBLE

            authorImage?.apply {
                // On Android 10 and later in dark mode, force dark is turned off for this image
                // and it gets a white background, so the organization icon is drawn as loaded
                // rather than recoloured.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ThemeUtils.isDarkMode(this@FeedItemView.context)) {
                        authorImage?.isForceDarkAllowed = false
                        authorImage?.setBackgroundColor(
                            this@FeedItemView.context.getColor(R.color.oa_white)
                        )
                    }
                }

                // Loaded at low priority with ARGB_8888 decoding, which keeps the transparency the
                // alpha option asks for; the user placeholder shows while loading and again on
                // failure.
                glideRequests
                    .load(
                        OAImage.builder(author.primaryImage?.id).icon()
                            .alpha(true).build()
                    )
                    .priority(Priority.LOW)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .placeholder(R.drawable.ic_user_32dp)
                    .error(R.drawable.ic_user_32dp)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(this)
            }

            // Organizations have no source line, so both the source name and its separator are
            // hidden.
            sourceText?.visibility = GONE
            sourceSeparator?.visibility = GONE

        } else if (actor != null) {
            promotedOrgDetails?.visibility = GONE
            authorText?.visibility = View.VISIBLE
            authorText?.text = actor.name
            // PRO_PLUS is checked before PRO, so an actor with both labels shows only the PRO_PLUS
            // badge.
            if (actor.hasLabel(Label.PRO_PLUS)) {
                authorText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.ic_pro_plus_16dp, 0
                )
            } else if (actor.hasLabel(Label.PRO)) {
                authorText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.ic_pro_16dp, 0
                )
            } else {
                authorText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, 0, 0
                )
            }

            // The author click is wired only when the actor has an id; otherwise one from an earlier
            // bind is dropped.
            if (actor.id != null) {
                authorClickableLayout?.setOnClickListener { onAuthorClickListener?.onClick(it) }
            } else {
                authorClickableLayout?.setOnClickListener(null)
            }

            authorImage?.visibility = View.VISIBLE

            authorImage?.apply {
                // Resets the white background the organization branch may have set on this same
                // image.
                setBackgroundColor(Color.TRANSPARENT)

                // Actor images are requested square and circle-cropped on display, unlike the
                // organization icon.
                glideRequests
                    .load(
                        OAImage.builder(actor.profileImageId)
                            .smallSquare().build()
                    )
                    .priority(Priority.LOW)
                    .placeholder(R.drawable.ic_user_32dp)
                    .error(R.drawable.ic_user_32dp)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .circleCrop()
                    .into(this)
            }

            // A source is shown only when present and its id is not "1011"; otherwise both the
            // name and the separator are hidden.
            if (actor.source != null && actor.source.id != "1011") {
                sourceSeparator?.visibility = View.VISIBLE
                sourceText?.visibility = View.VISIBLE
                sourceText?.text = actor.source?.name ?: ""

                if (actor.source.hasLabel(Label.VERIFIED)) {
                    sourceText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0, 0, R.drawable.ic_verified, 0
                    )

                    // Drop the verified icon once the source name gets ellipsized
                    sourceText?.apply {
                        // If the text is laid out with no layout pending, its Layout is current
                        // and can be checked at once; otherwise the check waits for the next
                        // layout pass.
                        if (isLaidOut && !isLayoutRequested) {
                            val layout = sourceText?.layout
                            if (layout != null) {
                                // lineCount - 1 indexes the last line, and a positive ellipsis
                                // count there means the name was shortened.
                                if (layout.getEllipsisCount((sourceText?.lineCount ?: 1) - 1) > 0) {
                                    sourceText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                                }
                            }
                        } else {
                            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    v: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int
                                ) {
                                    // The listener removes itself on its first call, so the check
                                    // runs once per bind instead of on every later layout change.
                                    v.removeOnLayoutChangeListener(this)
                                    val layout = sourceText?.layout
                                    if (layout != null) {
                                        if (layout.getEllipsisCount((sourceText?.lineCount ?: 1) - 1) > 0) {
                                            sourceText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                                        }
                                    }
                                }
                            })
                        }
                    }
                } else {
                    // Clears a badge left from an earlier bind when this source is not verified.
                    sourceText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                }

            } else {
                sourceSeparator?.visibility = GONE
                sourceText?.visibility = GONE
            }

        } else {
            // With neither author nor actor, the whole header row is hidden.
            authorText?.visibility = View.GONE
            sourceText?.visibility = View.GONE
            sourceSeparator?.visibility = View.GONE
            authorImage?.visibility = View.GONE

            // Only a SnippetFeedItem with promotedBy shows the promoted organization row; its
            // click goes to the same author listener.
            if (feedItem is SnippetFeedItem && feedItem.promotedBy != null) {
                promotedOrgDetails?.visibility = View.VISIBLE
                promotedAuthorImage?.apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ThemeUtils.isDarkMode(this@FeedItemView.context)) {
                            this.isForceDarkAllowed = false
                            this.setBackgroundColor(
                                this@FeedItemView.context.getColor(R.color.oa_white)
                            )
                        }
                    }

                    glideRequests
                            .load(
                                    OAImage.builder(feedItem.promotedBy.primaryImage.id)
                                            .smallSquare().build()
                            )
                            .priority(Priority.LOW)
                            .placeholder(R.drawable.ic_user_32dp)
                            .error(R.drawable.ic_user_32dp)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .circleCrop()
                            .into(this)
                    this@FeedItemView.visibility = View.VISIBLE
                }
                promotedAuthorText?.visibility = View.VISIBLE
                promotedAuthorText?.text = feedItem.promotedBy.title
                if (feedItem.promotedBy.hasLabel(Label.VERIFIED)) {
                    promotedAuthorText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0, 0, R.drawable.ic_verified, 0
                    )
                } else {
                    promotedAuthorText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0, 0, 0, 0
                    )
                }

                promotedOrgDetails?.setOnClickListener {
                    onAuthorClickListener?.onClick(it)
                }
            }
        }

        // Promoted items have no action line or time.
        if (feedItem.displayType.equals(FeedItem.DisplayType.PROMOTED)) {
            actionText?.visibility = View.GONE
            actionTimeText?.visibility = View.GONE
        } else {
            actionText?.visibility = View.VISIBLE
            actionTimeText?.visibility = View.VISIBLE
            actionText?.text = feedItem.header?.actionTitle ?: ""
            // Clears the icon from an earlier bind, and stops its load; an icon only comes back if
            // this item has one and its load succeeds.
            actionIconTarget?.let { glideRequests.clear(it) }
            actionText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)

            // The icon URL is built from the icon name, the action text's current color as a hex
            // string and the screen density string, so the icon matches the text it sits beside.
            feedItem.header?.icon?.let { icon ->
                val color = ColorUtils.toHexString(actionText?.currentTextColor ?: context.getColor(R.color.oa_gray_57))
                val url = oa.platformData().iconFontIconUrl(IconFontIconQuery.builder()
                        .name(icon.name)
                        .color(color)
                        .densityString(ScreenDensity.fromResources(resources).densityString())
                        .build())
                // 12dp in pixels, used as both width and height of the Glide target.
                val size = DisplayUtils.dpToPx(context, 12f)

                // The result goes to the left of actionText through DrawableTarget, at 12dp
                // square.
                actionIconTarget = glideRequests.load(url).into(DrawableTarget(size, this))
            }

            actionTimeText?.apply {
                // The header time, or an empty string when absent, goes through the date formatter
                // and the result is shown as text.
                text = formatter.dateFormatter().format(feedItem.header?.actionTime ?: "").asText()
            }
        }

        // Push items show a title, an optional description and an optional image; any other item
        // hides the promoted block and its button.
        if (feedItem is PushToFeedItem) {
            promotedContent?.visibility = View.VISIBLE
            promotedTitle?.text = feedItem.feedPushNotification.title

            if (feedItem.feedPushNotification.description != null) {
                promotedDescription?.visibility = View.VISIBLE
                promotedDescription?.text = feedItem.feedPushNotification.description
            } else {
                promotedDescription?.visibility = View.GONE
            }

            if (feedItem.feedPushNotification.image != null) {
                promotedImageLayout?.visibility = View.VISIBLE
                promotedImage?.let { image ->
                    glideRequests
                            .load(
                                    OAImage.builder(feedItem.feedPushNotification.image)
                                            .mediumSquare().build()
                            )
                            .priority(Priority.LOW)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(image)
                }
            } else {
                promotedImageLayout?.visibility = View.GONE
            }

            // With content, both the whole card and the button open the item; without it, the button
            // is hidden and the card opens nothing.
            if (feedItem.content != null) {
                promotedContent?.setOnClickListener { onFeedItemClickListener?.onClick(it) }
                promotedButton?.visibility = View.VISIBLE
                promotedButton?.setOnClickListener { onFeedItemClickListener?.onClick(it) }
            } else {
                promotedContent?.setOnClickListener(null)
                promotedButton?.visibility = View.GONE
            }
        } else {
            promotedContent?.visibility = View.GONE
            promotedButton?.visibility = View.GONE
        }

        if (feedItem is CommentFeedItem) {
            // Questions and answers use the Q&A layout, rated or illustrated comments the review layout
            if (feedItem.comment?.hasLabel(Label.QUESTION) != true
                            && feedItem.comment?.hasLabel(Label.ANSWER) != true
                            && ((feedItem.comment?.assessment ?: 0.0) > 0.0
                            || feedItem.comment?.images?.isNotEmpty() == true)) {

                // Review form. For example, a comment with no question or answer label, assessment
                // 4.0 and no images lands here, while the same comment with assessment 0 and no
                // images falls to Q&A. The Q&A views are hidden and the review views start visible
                // before the checks below may hide them.
                qaParentText?.visibility = View.GONE
                qaCommentText?.visibility = View.GONE
                qaLineVertical?.visibility = View.GONE
                qaLineHorizontal?.visibility = View.GONE
                answerButton?.visibility = View.GONE

                reviewRatingView?.visibility = View.VISIBLE
                reviewCommentText?.visibility = View.VISIBLE
                reviewCommentText?.setOnClickListener {
                    onCommentClickListener?.onClick(it)
                }
                reviewLineVertical?.visibility = View.VISIBLE

                reviewCommentText?.text = feedItem.comment?.teaserText ?: ""

                // A missing assessment counts as 0.0, and only a positive rating shows the stars.
                val assessment = feedItem.comment?.assessment ?: 0.0
                if (assessment > 0.0) {
                    reviewRatingView?.visibility = View.VISIBLE
                    reviewRatingView?.setRating(assessment)
                } else {
                    reviewRatingView?.visibility = View.GONE
                }

                // A blank teaser hides the text, and the line goes too only when the rating is
                // also hidden: an image-only comment with assessment 0.0 shows neither.
                if (reviewCommentText?.text.isNullOrBlank()) {
                    reviewCommentText?.visibility = View.GONE

                    if (reviewRatingView?.visibility == View.GONE) {
                        reviewLineVertical?.visibility = View.GONE
                    }
                }
            } else {
                // Q&A form, for any question or answer and for plain comments with no rating and
                // no images.
                qaParentText?.visibility = View.VISIBLE
                qaCommentText?.visibility = View.VISIBLE
                qaCommentText?.setOnClickListener {
                    onCommentClickListener?.onClick(it)
                }
                qaLineVertical?.visibility = View.VISIBLE
                qaLineHorizontal?.visibility = View.VISIBLE

                // Only questions get the answer button.
                if (feedItem.comment?.hasLabel(Label.QUESTION) == true) {
                    answerButton?.visibility = View.VISIBLE
                    answerButton?.setOnClickListener {
                        onAnswerClickListener?.onClick(it)
                    }
                } else {
                    answerButton?.visibility = View.GONE
                }

                reviewRatingView?.visibility = View.GONE
                reviewCommentText?.visibility = View.GONE
                reviewLineVertical?.visibility = View.GONE

                // Recomputed for Q&A even outside notifications, so here the previews and snippet
                // start after the author image plus 8dp, using the size that matches the display
                // type.
                itemPadding =
                    if (feedItem.displayType == FeedItem.DisplayType.NOTIFICATION) context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size_notification_feed) + DisplayUtils.dpToPx(
                        context,
                        8f
                    ) else context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size_feed) + DisplayUtils.dpToPx(
                        context,
                        8f
                    )

                // The parent's teaser is shown above the comment when the item carries one.
                if (feedItem.parentComment != null) {
                    qaParentText?.visibility = View.VISIBLE
                    qaParentText?.text = feedItem.parentComment?.teaserText
                } else {
                    qaParentText?.visibility = View.GONE
                }
                qaCommentText?.text = feedItem.comment?.teaserText ?: ""
            }

            // Previews are shown for both forms; a null image list hides them all.
            loadImagePreviews(glideRequests, show = true, extraMarginValue = itemPadding, images = feedItem.comment?.images)
        } else {
            // Items other than comments hide every comment view and every preview.
            qaParentText?.visibility = View.GONE
            qaCommentText?.visibility = View.GONE
            qaLineVertical?.visibility = View.GONE
            qaLineHorizontal?.visibility = View.GONE
            reviewRatingView?.visibility = View.GONE
            reviewCommentText?.visibility = View.GONE
            reviewLineVertical?.visibility = View.GONE
            loadImagePreviews(glideRequests, show = false)
        }

        // Only items for which FeedItemSnippets finds a snippet get the embedded view; the run
        // block below handles the rest.
        FeedItemSnippets.snippetOf(feedItem)?.also { snippet ->
            // OoiSnippetView presentation type
            val snippetType =
                if (feedItem is SnippetFeedItem) {
                    feedItem.snippetAppearance.toSnippetType()
                } else if (feedItem is PushToFeedItem) {
                    17
                } else {
                    10
                }

            // Prepends "[snippetId,authorId,actorId]" with empty parts for missing ids; snippet
            // a1, no organization and actor u7 give "[a1,,u7]".
            if (debugShowIds) {
                val debugId = "[${snippet.id},${author?.id ?: ""},${actor?.id ?: ""}]"
                authorText?.text = debugId + (authorText?.text?.toString())
            }

            // A new OoiSnippetView is created on every bind, so the old one is removed first;
            // otherwise views would pile up in the container.
            snippetContainer?.removeAllViews()

            val ooiSnippetView = OoiSnippetView(
                    context,
                    snippet.type,
                    snippetType,
                    true,
                    false,
                    false
            )

            snippetContainer?.addView(
                    ooiSnippetView,
                    LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // The snippet starts at itemPadding, the same offset given to the first
                        // image preview.
                        marginStart = itemPadding
                    }
            )

            ooiSnippetView.bind(
                    oa,
                    glideRequests,
                    formatter,
                    snippet
            )

            ooiSnippetView.setSnippetActionListener(snippetActionListener)
            // The snippet view takes the touches itself (it is long-clickable): its tap is the content area's.
            ooiSnippetView.setOnClickListener { ooiClickableLayout?.performClick() }

            // Promoted items report an ads-campaign click to the content reach tracker before the
            // click is forwarded; if the tracker is null, only the listener runs.
            ooiClickableLayout?.setOnClickListener {
                if (feedItem.displayType.equals(FeedItem.DisplayType.PROMOTED)) {
                    val contentReach = RepositoryManager.instance(context).contentReach
                    contentReach?.track(ContentReachReportQueue.InternalAspect.ADS_CAMPAIGN_CLICK, snippet.type, snippet.id)
                }
                onFeedItemClickListener?.onClick(it)
            }
        } ?: run {
            // An item without content leaves no snippet, nor its click, from an earlier bind.
            snippetContainer?.removeAllViews()
            ooiClickableLayout?.setOnClickListener(null)
        }
    }

    /**
     * Maps each appearance to the integer presentation type OoiSnippetView takes, with any value
     * not listed giving 2; as a member extension it needs a FeedItemView in scope.
     */
    fun FeedItem.SnippetAppearance.toSnippetType(): Int = when (this) {
        FeedItem.SnippetAppearance.FLAT -> 13
        FeedItem.SnippetAppearance.FLAT_TEXT -> 14
        FeedItem.SnippetAppearance.LIST_IMAGE -> 1
        FeedItem.SnippetAppearance.LIST_ITEM -> 10
        FeedItem.SnippetAppearance.TEXT -> 15
        else -> 2
    }

    /**
     * Shows one image per preview view, in order, plus a count for images that did not fit; when
     * show is false or images is null, every preview and the count are hidden.
     */
    fun loadImagePreviews(
        glideRequests: GlideRequests,
        show: Boolean,
        extraMarginValue: Int = 0,
        images: List<Image>? = null
    ) {

        if (show && images != null) {
            // Only the first preview's start margin is set, to extraMarginValue.
            imagePreviews.firstOrNull()?.apply {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                    params.marginStart = extraMarginValue
                    layoutParams = params
                }
            }

            // Preview i shows images[i], and previews beyond the list are hidden, e.g. two images
            // with five previews leave the last three gone.
            imagePreviews.forEachIndexed { index, imageView ->
                images.getOrNull(index)?.apply {
                    imageView.visibility = View.VISIBLE
                    // The click passes the image's index to the gallery listener.
                    imageView.setOnClickListener {
                        onImageClickListener?.onImageClick(index)
                    }

                    // The same image drawable serves as placeholder and as error image.
                    glideRequests
                        .loadImage(this)
                        .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                        .error(R.drawable.ic_image_snippet_fg_48dp)
                        .into(imageView)
                } ?: run {
                    imageView.visibility = View.GONE
                }
            }

            // Eight images with five previews show five and pass 3, formatted for the default
            // locale, to the count_plus string.
            if (images.count() > imagePreviews.count()) {
                additionalImageText?.visibility = View.VISIBLE
                additionalImageText?.text = AlertDialogFactory
                    .create(context, R.string.count_plus)
                    .withArgument(Localizer.instance().formatNumber(Locale.getDefault(), images.count() - imagePreviews.count()))
                    .asString()
            } else {
                additionalImageText?.visibility = View.GONE
            }
        } else {
            imagePreviews.forEach {
                it.visibility = View.GONE
            }
            additionalImageText?.visibility = View.GONE
        }
    }

    /**
     * Glide target of size by size pixels that puts the loaded icon on actionText using the
     * drawable's intrinsic bounds; as a nested class it can reach the outer view's private
     * actionText.
     */
    class DrawableTarget(size: Int, private val feedItemView: FeedItemView) : SimpleTarget<Drawable>(size, size) {

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            feedItemView.actionText?.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null)
        }
    }

    companion object
}
