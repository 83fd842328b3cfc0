package com.galridex.reader.home.livesessions

/**
 * The events the live-session landing page sends to its view model.
 */
sealed class AnalyticsTracker {
    /** Loads the session [itemId]; a logged-in user gets the session with its registration. */
    data class FetchLiveSession(val isLoggedIn: Boolean, val itemId: String?) : AnalyticsTracker()
}
