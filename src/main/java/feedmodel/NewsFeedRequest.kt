package feedmodel

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import java.io.Serializable

/** Which object's news feed to show: its id and content type (e.g. a user). */
data class NewsFeedRequest(val id: String?, val type: OoiType) : Serializable
