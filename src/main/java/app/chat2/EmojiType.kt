package app.chat2

/**
 * One selectable emoji paired with the label shown for it.
 */
data class EmojiType(
    val emoji : String,
    val label : String,
)
