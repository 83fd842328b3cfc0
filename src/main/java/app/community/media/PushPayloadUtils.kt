/*
 * Copies push data into a Bundle as string extras, and reads whether community mentions should be
 * filtered: only a notifications setting of false turns the filter on.
 */
package app.community.media

import android.os.Bundle

/** Helpers for the data of a push message. */
object PushPayloadUtils {

    /** The push data as string extras. */
    fun toBundle(data: Map<String, String>): Bundle = Bundle().apply {
        for ((key, value) in data) putString(key, value)
    }

    /** True when the user turned community notifications off, so channel mentions are not shown. */
    fun isMentionFilterEnabled(): Boolean = AppConfig.getNotificationsEnabled() == false
}
