package com.galridex.reader.home.livesessions

/** The request body of the live-session lists: filters, sort order and the page wanted. */
data class LiveSessionApiModel(
    var filters: Any? = null,
    var sort: Any? = null,
    var page: Int? = null,
    var pageSize: Int? = null,
    var pageNumber: Int? = null,
    var limit: Int? = null,
    var searchQuery: String? = null
)
