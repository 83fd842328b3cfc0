/*
 * Turns push messages into system notifications. Both show methods follow the same steps: they
 * turn the data payload into a Bundle, build a launch Intent from it, wrap that Intent in an
 * immutable PendingIntent, make sure the channel exists, and post a text notification. If the
 * payload carries an image, they fetch it with Glide and post again under the same id with a
 * picture style. The grouped variant first asks shouldSkipNotification whether to post at all, and
 * it adds a group summary keyed by course name. The id, builder and manager are object fields that
 * every call overwrites, so the delayed image callback works on local copies of them.
 */
package com.galridex.reader.utility

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import com.galridex.reader.R
import app.community.media.PushPayloadUtils
import appstate.AppForegroundState
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.community.activities.MessageActivity
import com.google.firebase.messaging.RemoteMessage
import com.galridex.reader.activity.CommunityActivity
import com.galridex.reader.home.activities.HomeActivity
import java.util.Locale
import java.util.Random

object ChatLinkHelper {

    /**
     * Holds the id of the most recently posted notification; each show call replaces it with a new
     * random value.
     */
    private var notificationId = 1212

    /**
     * Logs the hash and returns the text unchanged, so it can wrap a group key inline wherever
     * that key is passed.
     */
    private fun logGroupId(text: String?): String? {
        val hash = text.hashCode()
        Log.d("NotificationUtils", "getGroupUniqueID: $hash")
        return text
    }

    /**
     * Returns the String hashCode of the group key, or 0 for null through Kotlin's nullable
     * hashCode. It serves as the summary notification id, so each course keeps one summary that is
     * replaced rather than duplicated.
     */
    private fun getGroupIdHash(text: String?): Int {
        val hash = text.hashCode()
        Log.d("NotificationUtils", "getGroupUniqueID: $hash")
        return hash
    }

    /**
     * Stays null until a show method runs; each call assigns it again from its own context.
     */
    var notificationManager: NotificationManager? = null
        private set
    /**
     * Holds the builder of the latest call; a later call overwrites it.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null


    fun showNotification(context: Context, remoteMessage: RemoteMessage) {

        val data = remoteMessage.data
        val notification = remoteMessage.notification
        // Draws a random value from 0 to 59999 and uses it both as the PendingIntent request code
        // and as the notification id. Different request codes keep the system from treating
        // PendingIntents with different extras as the same one. Two calls that draw the same value
        // replace each other's notification.
        notificationId = Random().nextInt(60000)
        val bundle = PushPayloadUtils.toBundle(remoteMessage.data)

        val contentIntent = buildContentIntent(context, bundle)

        // FLAG_IMMUTABLE fixes the intent's extras at creation, so nothing can change them after
        // posting.
        val notificationPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            contentIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val sound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)


        var title = ""
        var body: CharSequence = ""
        // Takes the title and body from the notification block when there is one, and from the
        // "title" and "body" keys of the data payload otherwise.
        try {
            if (notification != null) {
                title = "${notification.title}"
                body = "${notification.body}"
            } else {
                title = "${data["title"]}"
                body = "${data["body"]}"
            }




        } catch (e: Exception) {
            // skip
        }





        /* Create notification channel */
        createNotificationChannel(
            notificationManager!!, "GraphyID", sound
        )

        val gm = Build.MANUFACTURER.lowercase(Locale.getDefault())

            // The channel id here must match the one passed to createNotificationChannel just
            // above, or the notification would go to a channel that does not exist.
            notificationBuilder =
                NotificationCompat.Builder(context, "GraphyID")
                    .setSmallIcon(R.drawable.ic_notification_)
                    .setContentTitle(title)
                    .setTicker(context.getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setVibrate(longArrayOf(0, 200, 60, 200))
                    .setContentIntent(notificationPendingIntent)
                    .setStyle(
                        NotificationCompat.BigTextStyle().bigText(body)
                    )


        if (body.isNotEmpty()) {
            notificationBuilder!!.setContentText(body)
        }

        if (!gm.contains("huawei")) {
            notificationBuilder?.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(body)
            )
        }

        // Posts the text version first, so the user sees the message while any image is still
        // loading.
        notificationManager!!.notify(notificationId, notificationBuilder?.build())
        // Copies the builder and id into locals because the Glide callback runs later, after
        // another call may have replaced the shared fields. Posting again under the copied id
        // updates this notification and no other.
        val imageBuilder = notificationBuilder!!
        val imageNotificationId = notificationId


        // Only a non-empty "image" value in the data payload starts an image fetch.
        if (!data["image"].isNullOrEmpty()) {
            Glide.with(context)
                .asBitmap()
                .load(data["image"])
                .into(
                    object : CustomTarget<Bitmap>() {


                        // If the load fails, nothing is posted again, so the text-only
                        // notification stays.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                        }

                        // The bitmap is handed to the notification and not held here, so there is
                        // nothing to release.
                        override fun onLoadCleared(placeholder: Drawable?) {}

                        // Swaps the big-text style for the downloaded picture and posts again
                        // under the same id, which updates the visible notification in place.
                        override fun onResourceReady(
                            resource: Bitmap, transition: Transition<in Bitmap>?
                        ) {
                            val bigPictureStyle: NotificationCompat.BigPictureStyle =
                                NotificationCompat.BigPictureStyle()
                                    .bigPicture(resource)
                            imageBuilder.setStyle(bigPictureStyle)
                            notificationManager!!.notify(
                                imageNotificationId, imageBuilder.build()
                            )
                        }
                    })
        }
    }

    /**
     * Follows the same flow as showNotification, plus a skip check and a group summary when the
     * payload names a course.
     */
    fun showGroupedNotification(context: Context, remoteMessage: RemoteMessage) {

        val data = remoteMessage.data

        // The check runs before any other work, so a skipped message creates no intent, channel or
        // notification.
        if (shouldSkipNotification(PushPayloadUtils.toBundle(remoteMessage.data))) {
            return
        }

        val notification = remoteMessage.notification
        notificationId = Random().nextInt(60000)

        val bundle = PushPayloadUtils.toBundle(remoteMessage.data)

        val contentIntent = buildContentIntent(context, bundle)

        val notificationPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            contentIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val sound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)


        var title = ""
        var body: CharSequence = ""
        try {
            if (notification != null) {
                title = "${notification.title}"
                body = "${notification.body}"
            } else {
                title = "${data["title"]}"
                body = "${data["body"]}"
            }




        } catch (e: Exception) {
            // skip
        }

        val commentId = data["click_action"]
        // The course name acts as the group key; a missing or empty value posts the message
        // ungrouped.
        val groupId = data["course_name"]
        val hasGroup = isNonEmpty(groupId)

        /* Create notification channel */
        createNotificationChannel(
            notificationManager!!, "GraphyID", sound
        )

        val gm = Build.MANUFACTURER.lowercase(Locale.getDefault())

        notificationBuilder =
            NotificationCompat.Builder(context, "GraphyID")
                .setSmallIcon(R.drawable.ic_notification_)
                .setContentTitle(title)
                .setTicker(context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setSound(sound)
                .setVibrate(longArrayOf(0, 200, 60, 200))
                .setContentIntent(notificationPendingIntent)
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(body)
                )


        if (body.isNotEmpty()) {
            notificationBuilder!!.setContentText(body)
        }

        if (!gm.contains("huawei")) {
            notificationBuilder?.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(body)
            )
        }


        if (hasGroup) {

            // Puts this message into the group for its course.
            notificationBuilder!!.setGroup(logGroupId(groupId))

            // Builds the summary that the system shows over the group's children. It is posted on
            // every grouped message under the hash of the group key, so it replaces the previous
            // summary for the same course.
            val mainNotification = NotificationCompat.Builder(context, "GraphyID")
                .setSmallIcon(R.drawable.ic_notification_)
                .setStyle(
                    NotificationCompat.InboxStyle().addLine(logGroupId(groupId))
                )
                .setGroup(logGroupId(groupId))
                .setGroupSummary(true)
                .build()

            // Post grouped summary
            notificationManager!!.notify(
                getGroupIdHash(groupId),
                mainNotification
            )

        }

        // The child is posted after its summary.
        notificationManager!!.notify(notificationId, notificationBuilder?.build())
        val imageBuilder = notificationBuilder!!
        val imageNotificationId = notificationId


        if (!data["image"].isNullOrEmpty()) {
            Glide.with(context)
                .asBitmap()
                .load(data["image"])
                .into(
                    object : CustomTarget<Bitmap>() {


                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}

                        override fun onResourceReady(
                            resource: Bitmap, transition: Transition<in Bitmap>?
                        ) {
                            val bigPictureStyle: NotificationCompat.BigPictureStyle =
                                NotificationCompat.BigPictureStyle()
                                    .bigPicture(resource)
                            imageBuilder.setStyle(bigPictureStyle)
                            notificationManager!!.notify(
                                imageNotificationId, imageBuilder.build()
                            )
                        }
                    })
        }
    }
    /**
     * Picks the screen a notification tap opens and attaches the whole payload to it.
     */
    fun buildContentIntent(context: Context, bundle: Bundle): Intent {

        // Any non-empty stored value under this key sends the tap to the home screen's community
        // chat tab, whatever the community flag says.
        val rawScenes = SessionUtility.getInstance(context).getResponseString("scenesKey")
        val hasScenes = !rawScenes.isNullOrEmpty()

        val intent = if (hasScenes) {
            Intent(context, HomeActivity::class.java).apply {
                putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
            }
        } else {
            // When there is no stored value, the org community flag chooses between the two chat
            // screens.
            if (SessionUtility.getInstance(context).isOrgCommunityEnabled) {
                    Intent(context, MessageActivity::class.java)
            } else {
                    Intent(context, CommunityActivity::class.java)
            }
        }

        intent.putExtra("IS_NOTIFICATION", true)
        // The payload extras are added after the flag, so a payload key with the same name would
        // overwrite IS_NOTIFICATION.
        intent.putExtras(bundle)

        return intent
    }

    private fun isNonEmpty(value : String?): Boolean {
        return !value.isNullOrEmpty()
    }


    /* ───────────── channel factory ───────────── */
    fun createNotificationChannel(
        notificationManager: NotificationManager,
        channelId: String,
        defaultSoundUri: Uri
    ) {
        // For an id that already exists, Android keeps the channel's first sound, vibration and
        // importance and only updates its name and description. So the call made before every
        // notification changes none of those settings after the first one.
        val ch = NotificationChannel(channelId, "Academy", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = ""
            enableLights(true)
            enableVibration(true)
            // The pattern is a 0 ms wait, 200 ms on, 60 ms off and 200 ms on, the same as the
            // builders use.
            vibrationPattern = longArrayOf(0, 200, 60, 200)
            enableVibration(true)
            setSound(
                defaultSoundUri,
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
        }
        notificationManager.createNotificationChannel(ch)
    }



    /**
     * Returns true for every message while the app is in the foreground. Otherwise it returns true
     * only when the mention filter is on and the category starts with "channelMention".
     */
    fun shouldSkipNotification(bundle: Bundle): Boolean {

        return if (AppForegroundState.isInForeground()
        ) {
            return true
        } else {
            if (PushPayloadUtils.isMentionFilterEnabled()) {
                // getString returns null when "category" is absent, and such payloads are not
                // skipped.
                if(bundle.getString("category")?.startsWith("channelMention") == true) {
                    return true
                } else {
                    return false
                }
            } else {
                false
            }
        }

    }
}
