/*
 * One reaction's id, emoji text and horizontal start position in pixels.
 */
package app.chat

data class EmojiReaction(
    val id: Int,
    val emoji: String,
    val startX: Float
)
