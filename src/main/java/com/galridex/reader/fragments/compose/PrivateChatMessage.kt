package com.galridex.reader.fragments.compose

import com.google.firebase.Timestamp

/**
 * One message of the private chat between a learner and the class host, as stored in the room's
 * "messages" collection; [isRead] turns true once the other side has seen it.
 */
data class PrivateChatMessage(
    val timestamp: Timestamp? = null,
    val message: String = "",
    val senderName: String = "",
    val sender: String = "",
    val isRead: Boolean = false
)
