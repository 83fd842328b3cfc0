package com.galridex.reader.home.livesessions

/**
 * The filter and sort parts of a [LiveSessionApiModel] request body: a list of conditions, each
 * "field operator value" (e.g. past EQUALS true), and one sort on a field.
 */
class Filters {
    var items: List<PastSession>? = null

    fun setConditions(conditions: List<PastSession>) {
        items = conditions
    }
}

/** The filters of the happening-now list. */
class Filters2 {
    var items: List<HappeningNow>? = null

    fun setConditions(conditions: List<HappeningNow>) {
        items = conditions
    }
}

/** Whether a session has ended: past sessions match value true, upcoming ones false. */
class PastSession(val operator: String, val value: Boolean) {
    val field = "past"
}

/** Whether a session is live now or starts soon. */
class HappeningNow(val operator: String, val value: Boolean) {
    val field = "happeningNow"
}

/** Sort order on [field]: "ascend" or "descend". */
class Sort(val field: String, val order: String)
