/*
 * Copies a private chat message's timestamp, text, sender name, sender id and read flag into a
 * ChatMessage.
 */
package app.chapter

import com.galridex.reader.fragments.compose.ChatMessage
import com.galridex.reader.fragments.compose.PrivateChatMessage

fun PrivateChatMessage.toChatMessage(): ChatMessage {
    return ChatMessage(
        date = this.timestamp,
        txt = this.message,
        uname = this.senderName,
        uid = this.sender,
        isRead = this.isRead
    )
}
