package com.galridex.reader.models

/** A store category of the home feed: its name, how many courses it holds, and its courses. */
data class HomeFeedCategories(
    val label: String? = null,
    val count: Int? = null,
    val courses: List<HomeFeedCourse>? = null
)

/** A course of a home feed category, as its cover is built: id, cover version and default cover. */
data class HomeFeedCourse(
    val id: String? = null,
    val coverVersion: Int? = null,
    val defaultCover: String? = null
)
