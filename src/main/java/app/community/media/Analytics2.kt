package app.community.media

import android.util.Log

/**
 * Community analytics: each event is written to the log under the tag "Analytics2".
 */
object Analytics2 {
    private const val TAG = "Analytics2"

    /** Records the event [name] of [category]. */
    fun trackEvent(category: String, name: String) {
        Log.i(TAG, "$category: $name")
    }
}
