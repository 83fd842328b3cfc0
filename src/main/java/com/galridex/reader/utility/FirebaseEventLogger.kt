/*
 * A thin wrapper, callable from Java as a static method through JvmStatic, that sends a named
 * event and its parameter bundle to Firebase Analytics.
 */
package com.galridex.reader.utility

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Logs commerce events (add_to_cart, add_payment_info…) with their parameters to Firebase Analytics. */
object FirebaseEventLogger {

    @JvmStatic
    fun logEvent(context: Context, params: Bundle, name: String) {
        FirebaseAnalytics.getInstance(context).logEvent(name, params)
    }
}
