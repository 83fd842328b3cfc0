/*
 * Receives Firebase Cloud Messaging callbacks. Incoming messages go to ChatLinkHelper, which
 * builds a notification, and each new token is stored in the session and sent to the server
 * through AppUtils.
 */
package com.galridex.reader.utility

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** The app's push messages and push tokens, as Firebase Cloud Messaging hands them over. */
class PushMessagingService : FirebaseMessagingService() {

    /** A message that names its group (course_name) joins that group's notification; any other shows alone. */
    override fun onMessageReceived(message: RemoteMessage) {
        // isNullOrEmpty also covers a message whose data has no course_name key.
        if (message.data["course_name"].isNullOrEmpty()) {
            ChatLinkHelper.showNotification(this, message)
        } else {
            ChatLinkHelper.showGroupedNotification(this, message)
        }
    }

    /** Keeps the new token for the next login, and sends it to the server for the user who is logged in. */
    override fun onNewToken(token: String) {
        SessionUtility.getInstance(this).setFcmPushToken(token)
        AppUtils.updateFcmToken(token)
    }
}
