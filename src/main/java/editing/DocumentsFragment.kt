package editing

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.showcase.framework.BaseFragment

/** Lists the PDF documents of an edited object; documents can be viewed, removed and picked from files. */
class DocumentsFragment : BaseFragment() {

    enum class Action { VIEW, REMOVE }

    interface Listener {
        fun onDocumentUriSelected(fragment: DocumentsFragment, uri: Uri)
        fun onDocumentAction(fragment: DocumentsFragment, documentId: String, action: Action)
    }

    private val listener get() = parentFragment as? Listener
    private var documents: List<Document> = emptyList()
    private var list: LinearLayout? = null

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { listener?.onDocumentUriSelected(this, it) }
    }

    fun setDocuments(documents: List<Document>?) {
        this.documents = documents.orEmpty()
        bind()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.context.formColumn()
        root.label(requireArguments().getString(ARG_TITLE).orEmpty())
        list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        root.addView(Button(inflater.context).apply {
            text = "+"
            setOnClickListener { picker.launch(arrayOf("application/pdf")) }
        })
        bind()
        return root
    }

    override fun onDestroyView() {
        list = null
        super.onDestroyView()
    }

    private fun bind() {
        val list = list ?: return
        list.removeAllViews()
        documents.forEach { document ->
            val id = document.id ?: return@forEach
            list.addView(LinearLayout(list.context).apply {
                addView(TextView(context).apply {
                    text = document.title
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    setOnClickListener { listener?.onDocumentAction(this@DocumentsFragment, id, Action.VIEW) }
                })
                addView(Button(context).apply {
                    text = "✕"
                    setOnClickListener { listener?.onDocumentAction(this@DocumentsFragment, id, Action.REMOVE) }
                })
            })
        }
    }

    companion object {
        private const val ARG_TITLE = "title"

        @JvmStatic
        fun newInstance(title: String): DocumentsFragment? = DocumentsFragment().apply {
            arguments = Bundle().apply { putString(ARG_TITLE, title) }
        }
    }
}
