package com.galridex.reader.models

/** The AI bot a visibility mapping opens: its name and the slug of its talk page. */
data class BotDetail(
    val name: String? = null,
    val slug: String? = null
)
