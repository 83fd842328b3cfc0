package com.community.activities

import com.community.activities.PinnedMessagesActivity.Companion.handlePinnedMessageId

/**
 * Collects pinned message ids from the view model and adds each message to the activity's list.
 */
internal class PinnedMessagesCollector(private val activity: PinnedMessagesActivity) {

    /**
     * Null values are skipped. Each id triggers a separate fetch and an insert at the top of the
     * list.
     */
    suspend fun run() = activity.getViewModel().pinnedMessageIds().collect {
        it.value?.let { pinned ->
            activity.handlePinnedMessageId(pinned)
        }
    }
}
