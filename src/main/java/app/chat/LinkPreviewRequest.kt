package app.chat

/** The links of a chat message whose previews are asked for (links/preview). */
data class LinkPreviewRequest(val urls: List<String>)
