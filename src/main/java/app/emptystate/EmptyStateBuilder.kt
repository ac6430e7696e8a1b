package app.emptystate

import views.EmptyState

/** Builds what an empty list shows: an icon and the title above the message. */
class EmptyStateBuilder private constructor() {
    private var image = 0
    private var title: String? = null
    private var message: String? = null

    fun icon(icon: Int) = apply { image = icon }
    fun setIcon(icon: Int) = icon(icon)
    fun image(image: Int) = icon(image)

    /** A background behind the icon is not drawn by [EmptyState]; the icon alone is shown. */
    fun iconBackground(background: Int) = apply { if (image == 0) image = background }

    fun title(title: String?) = apply { this.title = title }
    fun setTitle(title: String?) = title(title)
    fun message(message: String?) = apply { this.message = message }
    fun setMessage(message: String?) = message(message)
    fun setText(text: String?) = message(text)

    fun build(): EmptyState = EmptyState.builder()
        .image(image)
        .message(listOfNotNull(title, message).joinToString("\n"))
        .build()

    companion object {
        @JvmStatic fun builder() = EmptyStateBuilder()
        @JvmStatic fun create() = EmptyStateBuilder()
    }
}
