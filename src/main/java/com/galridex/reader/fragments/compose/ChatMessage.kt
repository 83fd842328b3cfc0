package com.galridex.reader.fragments.compose

import com.google.firebase.Timestamp
import linkpreview.LinkPreviewData

/**
 * One message of a live class's group chat, as stored in the chat's "messages" collection (uid,
 * uname, txt, date; the host's tools add isPinned, deleted and lastModified). [id] is the
 * document's id; [isMine] (the message is the host's) and [linkPreviews] are filled in by the app,
 * not stored. A private chat message ([PrivateChatMessage]) shows as one with its [isRead] flag.
 */
data class ChatMessage(
    var id: String = "",
    val uid: String = "",
    val uname: String = "",
    val txt: String = "",
    val date: Timestamp? = null,
    val deleted: Boolean = false,
    val isMine: Boolean = false,
    val isPinned: Boolean = false,
    val lastModified: Timestamp? = null,
    val linkPreviews: List<LinkPreviewData>? = null,
    val isRead: Boolean = false
) {
    /** Whether the host sent it. */
    fun isAdmin(): Boolean = isMine
}
