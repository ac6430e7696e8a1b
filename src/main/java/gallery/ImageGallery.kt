package gallery

/** Callbacks of image previews that open the gallery. */
object ImageGallery {
    fun interface OnImageClickListener {
        /** The preview at [index] of the shown image list was tapped. */
        fun onImageClick(index: Int)
    }
}
