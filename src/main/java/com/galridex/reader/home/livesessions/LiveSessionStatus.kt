package com.galridex.reader.home.livesessions

/**
 * The session status the server sends in `sessionStatus`.
 */
enum class LiveSessionStatus(val value: String) {
    UPCOMING("upcoming"),
    LIVE("live"),
    EXPIRED("expired");

    companion object {
        /** The status named by [value] (any case); null for an unknown or missing value. */
        @JvmStatic
        fun fromValue(value: String?): LiveSessionStatus? =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
