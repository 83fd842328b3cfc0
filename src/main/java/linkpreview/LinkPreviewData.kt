package linkpreview

/** The preview of a link in a chat message: its title, description and image. */
data class LinkPreviewData(
    val url: String = "",
    val title: String? = null,
    val description: String? = null,
    val image: String? = null
)
