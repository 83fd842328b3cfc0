/*
 * Keeps small per-device values in a private SharedPreferences file named "community", read and
 * written by key.
 */
package utils

import android.content.Context

/** The community's small settings on this device (e.g. the day the notification nudge was shown). */
object AppPrefs {
    const val nudgeDateKey = "notification_nudge_date"

    private fun prefs(context: Context?) = context?.getSharedPreferences("community", Context.MODE_PRIVATE)

    /**
     * A null context or a missing key both yield defaultValue.
     */
    fun getString(context: Context?, key: String, defaultValue: String?): String? =
        prefs(context)?.getString(key, defaultValue) ?: defaultValue

    fun putString(context: Context, key: String, value: String?) {
        // apply() saves in the background, so the call returns before the value reaches disk.
        prefs(context)?.edit()?.putString(key, value)?.apply()
    }
}

/** What the message overlay over the channel list shows. */
enum class OverlayMode { MENTIONS, SEARCH }
