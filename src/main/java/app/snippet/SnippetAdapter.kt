package app.snippet

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/** Rows of snippets showing their titles; a tap reports the snippet to [onClick]. */
class SnippetAdapter(private val onClick: (OoiSnippet) -> Unit) : RecyclerView.Adapter<SnippetAdapter.Holder>() {
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var items: List<OoiSnippet> = emptyList()

    fun setItems(snippets: List<OoiSnippet>) {
        items = snippets
        notifyDataSetChanged()
    }

    fun getItem(position: Int): OoiSnippet? = items.getOrNull(position)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val padding = (16 * parent.resources.displayMetrics.density).toInt()
        return Holder(TextView(parent.context).apply {
            setPadding(padding, padding, padding, padding)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val snippet = items[position]
        holder.text.text = snippet.title
        holder.text.setOnClickListener { onClick(snippet) }
    }
}
