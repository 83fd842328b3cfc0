package com.galridex.reader.models

/** One page of live sessions: the sessions, how many the page holds and whether more follow. */
class LiveSessionsListResponse(
    val total: Int? = null,
    val data: ArrayList<LiveSessionModel>? = null,
    val hasMore: Boolean? = null
)
