package app.chat2

/**
 * One selectable emoji paired with the label shown for it.
 */
data class EmojiType(
    val emoji : String,
    val label : String,
)

/**
 * The emojis a learner can react with in a live class; the label names the emoji's reaction
 * counter in the class's chat.
 */
val emojiTypes: List<EmojiType> = listOf(
    EmojiType("👍", "thumbs_up"),
    EmojiType("💯", "hundred"),
    EmojiType("🎉", "party"),
    EmojiType("👏", "clap"),
    EmojiType("❤️", "heart"),
)
