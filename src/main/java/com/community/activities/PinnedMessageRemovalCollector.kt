package com.community.activities

import com.community.activities.PinnedMessagesActivity.Companion.getAdapter

/**
 * Collects removed message ids from the view model and drops the matching pinned message from the list.
 */
internal class PinnedMessageRemovalCollector(private val activity: PinnedMessagesActivity) {

    /**
     * Null and empty ids are ignored, and only the first matching message is removed. An id that
     * is not in the list changes nothing.
     */
    suspend fun run() = activity.getViewModel().removedMessageIds().collect { messageId ->
        messageId.value?.let { id ->
            if (id.isNotEmpty()) {
                val adapter = this.activity.getAdapter()
                val position = adapter.items.indexOfFirst { it.message?.id == id }
                if (position >= 0) {
                    adapter.items.removeAt(position)
                    // The whole list is redrawn, not just the removed row.
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
