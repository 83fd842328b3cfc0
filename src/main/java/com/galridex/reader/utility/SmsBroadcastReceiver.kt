/*
 * Receiver for the SMS User Consent flow. It ignores every action but SMS_RETRIEVED_ACTION, reads
 * the Status from the extras, and passes either the consent intent or a timeout to the listener.
 * The screen must set listener before the broadcast arrives; while it is null, both events are
 * dropped.
 */
package com.galridex.reader.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives the SMS Retriever's broadcast for an SMS user-consent request: on success the listener
 * gets the consent intent to show the user; when no SMS came in time, a timeout.
 */
class SmsBroadcastReceiver : BroadcastReceiver() {

    var listener: SmsListener? = null

    interface SmsListener {
        /** [intent] is the consent screen that, once accepted, hands back the SMS text. */
        fun onSmsReceived(intent: Intent)
        fun onTimeout()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent, another action, missing extras or a status value that is not a Status all
        // end the call without telling the listener.
        if (intent?.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras ?: return
        @Suppress("DEPRECATION")
        val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
        when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                // From Android 13 the typed getParcelable is used; older versions have only the
                // untyped, deprecated form.
                val consentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT)
                }
                consentIntent?.let { listener?.onSmsReceived(it) }
            }
            // Any other status code is ignored, so the listener hears neither outcome.
            CommonStatusCodes.TIMEOUT -> listener?.onTimeout()
        }
    }
}
