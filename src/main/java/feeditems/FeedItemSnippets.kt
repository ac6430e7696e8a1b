package feeditems

import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

object FeedItemSnippets {
    /** The content a feed item is about, shown as its snippet card; null for items without content. */
    @JvmStatic
    fun snippetOf(feedItem: FeedItem): OoiSnippet? = feedItem.content?.takeIf { it.id != null }
}
