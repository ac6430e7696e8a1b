/*
 * Shows images full screen, one per page of a swiping pager, opened at a chosen page. newInstance
 * keeps only the snippet ids and the start index in the fragment arguments. onCreateView reads
 * them back and gives the pager an adapter that makes one full-size image view per page and loads
 * the image for that page's id with Glide when the page is bound.
 */
package gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseModuleFragment

/** Full-screen, swipeable images, starting at the selected one. */
class ImageGalleryFragment : BaseModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Missing ids give an empty pager rather than an error.
        val ids = requireArguments().getStringArrayList(ARG_IDS).orEmpty()
        return ViewPager2(inflater.context).apply {
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = ids.size
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    ImageView(parent.context).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    // Each bind starts a new load into the reused view for the id at this page.
                    Glide.with(holder.itemView).load(OAImage.builder(ids[position]).build()).into(holder.itemView as ImageView)
                }
            }
            // Jumps straight to the start page without animation, and only when no saved state is
            // being restored.
            if (savedInstanceState == null) setCurrentItem(requireArguments().getInt(ARG_POSITION), false)
        }
    }

    companion object {
        private const val ARG_IDS = "image_ids"
        private const val ARG_POSITION = "position"

        @JvmStatic
        @JvmOverloads
        fun newInstance(images: List<OoiSnippet>, position: Int = 0) = ImageGalleryFragment().apply {
            arguments = Bundle().apply {
                // For example, three snippets give a list of three id strings and so three pages.
                putStringArrayList(ARG_IDS, ArrayList(images.map { it.id }))
                putInt(ARG_POSITION, position)
            }
        }
    }
}
