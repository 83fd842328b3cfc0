package com.galridex.reader.models

/** A live-class event about a user (blocked or unblocked for chat, ...). */
data class BlockChatModel(val userId: String? = null)
