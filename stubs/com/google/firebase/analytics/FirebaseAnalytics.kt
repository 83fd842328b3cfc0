// Stands in for Firebase Analytics (not served): event and parameter names, and a logger that keeps the events in memory.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

/**
 * Takes the app's analytics events. Nothing is sent anywhere: the events stay in [loggedEvents],
 * newest last, for the life of the process.
 */
class FirebaseAnalytics private constructor() {

    val loggedEvents = ArrayList<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        // Events are only kept in this process's memory, while the real library queues them and
        // sends them to Firebase.
        loggedEvents.add(name to params)
    }

    object Event {
        const val VIEW_ITEM = "view_item"
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val ITEM_CATEGORY = "item_category"
        const val PRICE = "price"
        const val CURRENCY = "currency"
        const val QUANTITY = "quantity"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
