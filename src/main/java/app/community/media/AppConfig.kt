/*
 * Holds process-wide session settings in one singleton that configure fills and the getters read
 * back. It also ties a channel membership in ChannelRepository to those settings. A call to
 * configure overwrites every stored value, joins the channel named by slug when one is given and
 * works out the teacher flag from role. leaveChannel later leaves the channel remembered from that
 * call, so it does nothing until configure has run with a non-null slug.
 */
package app.community.media

import android.app.Application
import app.status.ChannelRepository
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider

object AppConfig {
    private var apiSecret: String? = null
    private var application: Application? = null
    private var appKey: String? = null
    private var channelId: String? = null
    private var classId: String? = null
    private var isTeacher: Boolean = false
    private var liveToken: String? = null
    private var roleName: String? = null
    private var secret: String? = null
    private var serverUrl: String? = null
    private var sessionToken: String? = null
    private var unreadListener: ConfigListener? = null
    private var adminRole: String = "admin"
    private var notificationsEnabled: Boolean? = null

    interface ConfigListener

    /**
     * Forwards straight to ChannelRepository; the listener is not kept in this object.
     */
    fun registerUnreadListener(onUnReadMessageStatus: ChannelRepository.UnreadMessageStatusListener) {
        ChannelRepository.addUnreadMessageStatusListener(onUnReadMessageStatus)
    }

    fun getApiSecret(): String? {
        return secret
    }

    fun getApplication(): Application? {
        return application
    }

    fun getServerUrl(): String? {
        return serverUrl
    }

    fun getClassId(): String? {
        return classId
    }

    fun getRoleName(): String? {
        return roleName
    }

    fun getSessionToken(): String? {
        return sessionToken
    }

    fun getLiveToken(): String? {
        return liveToken
    }

    fun getUserName(): String? {
        return apiSecret
    }

    fun getAppKey(): String? {
        return appKey
    }

    fun configure(
        application: Application,
        appKeyValue: String?,
        apiSecretValue: String?,
        apiUrl: String?,
        type: String?,
        classIdValue: String?,
        authToken: String?,
        userId: String?,
        userRole: String?,
        role: String?,
        slug: String?,
        notificationsEnabledStatus: Boolean?,
        listener: ConfigListener?
    ) {
        // Every field is reassigned on each call, so passing null clears a value set by an earlier
        // call.
        this.application = application
        appKey = userRole
        apiSecret = appKeyValue
        serverUrl = apiSecretValue
        liveToken = apiUrl
        secret = type
        classId = classIdValue
        sessionToken = authToken
        roleName = userId
        channelId = slug
        notificationsEnabled = notificationsEnabledStatus
        if (slug != null) {
            // application was assigned just above, so this non-null assertion cannot fail here.
            ChannelRepository.joinChannel(this.application!!, slug)
        }
        unreadListener = listener
        // Every role other than a student is treated as a teacher
        isTeacher = !role.equals("student", true)
    }

    fun initEmojis() {
        EmojiManager.install(GoogleEmojiProvider())
    }

    fun isTeacher(): Boolean {
        return isTeacher
    }

    fun getNotificationsEnabled(): Boolean? {
        return notificationsEnabled
    }

    fun leaveChannel() {
        // channelId and application are only ever set together in configure, so a non-null
        // channelId means the assertion on application below holds.
        val str = channelId
        if (str != null) {
            ChannelRepository.leaveChannel(application!!, str)
        }
    }
}
