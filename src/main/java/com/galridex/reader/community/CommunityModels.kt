/*
 * Parcelable data classes for chat content (messages, members, reactions, channels, groups, files,
 * links and pins), plain classes for socket events, and request and response bodies. Nearly every
 * field is nullable with a default, so any one can be built from just the fields at hand. The var
 * fields can change after a model is built, while the vals stay as created. Because MessageModel
 * and PinnedMessageModel each hold the other, a message can carry its pin and a pin its message.
 */
package com.galridex.reader.community

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

// The community chat's data, as the community API and the chat socket send it (JSON keys = field names).

/** A channel message; a row with only createdAt is a date separator, isLoading marks a loader row. */
@Parcelize
data class MessageModel(
    var uuid: String? = null,
    val id: String? = null,
    val createdAt: String? = null,
    val text: String? = null,
    val member: Member? = null,
    val sender: Member? = null,
    var reactions: ArrayList<Reaction>? = null,
    val metadata: Metadata? = null,
    val rootMessageUuid: String? = null,
    val channel: ChannelModel? = null,
    var pinnedInfo: PinnedMessageModel? = null,
    var replyCount: Int? = null,
    val isLoading: Boolean = false,
    val isSystemMessage: Boolean = false,
    var isScrollTarget: Boolean = false,
    val isReplyAllowed: Boolean = false,
    var showAllReactions: Boolean = false,
    val isNotificationNudge: Boolean = false,
    var isNotificationGranted: Boolean = false,
    var isDeleted: Boolean = false,
    var isBlocked: Boolean = false
) : Parcelable

/**
 * Files, link previews and extra details attached to a message. links is a var, so it can be
 * replaced after the message is built, while assets and details cannot.
 */
@Parcelize
data class Metadata(
    val assets: List<Assets>? = null,
    var links: List<Link>? = null,
    val details: Details? = null
) : Parcelable

/**
 * allowMemberMessages is nullable, so an absent value stays null and is distinct from false.
 */
@Parcelize
data class Details(val allowMemberMessages: Boolean? = null) : Parcelable

/**
 * A member has both uuid and id, and several name and image fields, all optional. Code that shows
 * a name or avatar has to allow for any of them being null.
 */
@Parcelize
data class Member(
    val uuid: String? = null,
    val id: String? = null,
    val userId: String? = null,
    val name: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val username: String? = null,
    val role: Int? = null,
    val type: Int? = null,
    val avatar: String? = null,
    val avatarUrl: String? = null,
    val avatarColor: String? = null,
    val profileUrl: String? = null,
    val imageUrl: String? = null,
    val initials: String? = null,
    val about: String? = null,
    val joinedAt: String? = null
) : Parcelable

/** One member's reaction (emoji name, unicode hex) to a message; also a grouped row of the reactions sheet. */
@Parcelize
data class Reaction(
    val uuid: String? = null,
    val messageUuid: String? = null,
    val channelUuid: String? = null,
    val member: Member? = null,
    val name: String? = null,
    val emoji: String? = null,
    val emojiId: String? = null,
    val code: String? = null,
    val unicode: String? = null,
    val shortcode: String? = null,
    val text: String? = null,
    var emojiKey: String? = null,
    var memberNames: String? = null,
    /** Set on a reaction event that takes this reaction away. */
    val isRemoved: Boolean = false
) : Parcelable

/**
 * Names an unread message by its uuid alone.
 */
@Parcelize
data class UnreadMessage(val uuid: String? = null) : Parcelable

/**
 * Unlike the other fields, the three counts are non-null vars starting at 0, so they can be raised
 * or cleared without null checks.
 */
@Parcelize
data class ChannelModel(
    val uuid: String? = null,
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val createdAt: String? = null,
    val type: String? = null,
    val unreadMessage: UnreadMessage? = null,
    var allowMemberMessages: Boolean? = null,
    var unreadCount: Int = 0,
    var newMessageCount: Int = 0,
    var mentionCount: Int = 0
) : Parcelable

/** A community group (a course or a batch) with its channels. */
@Parcelize
data class Entity(
    val uuid: String? = null,
    val id: String? = null,
    val entityId: String? = null,
    val name: String? = null,
    val title: String? = null,
    val type: String? = null,
    val channels: ArrayList<ChannelModel>? = null
) : Parcelable

/**
 * An attached file. localPath, thumbnail and duration are vars, so they can be filled in after the
 * asset arrives, while size and the rest stay as received.
 */
@Parcelize
data class Assets(
    val id: String? = null,
    val url: String? = null,
    val name: String? = null,
    val fileName: String? = null,
    val type: String? = null,
    val mimeType: String? = null,
    val size: Long? = null,
    var localPath: String? = null,
    var thumbnail: String? = null,
    var duration: Long? = null
) : Parcelable

/**
 * isValid and isEnabled are Boolean?, so an absent flag is null and a check has to compare with
 * true.
 */
@Parcelize
data class Link(
    val url: String? = null,
    val title: String? = null,
    val description: String? = null,
    val siteName: String? = null,
    val subtitle: String? = null,
    val images: List<String>? = null,
    val icons: List<String>? = null,
    val avatars: List<String>? = null,
    val thumbnails: List<String>? = null,
    val isValid: Boolean? = null,
    val isEnabled: Boolean? = null
) : Parcelable

/**
 * A pinned message's card. It holds a whole MessageModel, and that message can hold a
 * PinnedMessageModel in turn, so parcelling writes whatever chain is set.
 */
@Parcelize
data class PinnedMessageModel(
    val messageId: String? = null,
    val message: MessageModel? = null,
    val member: Member? = null,
    val timestamp: String? = null,
    val isHidden: Boolean = false,
    val isDeleted: Boolean = false
) : Parcelable {
    /**
     * fromMessage takes messageId from the message's uuid and timestamp from its createdAt, and
     * leaves isHidden and isDeleted false.
     */
    companion object {
        /** The pinned card of a message that was just pinned. */
        fun fromMessage(message: MessageModel) = PinnedMessageModel(
            messageId = message.uuid, message = message, member = message.member, timestamp = message.createdAt
        )
    }
}

@Parcelize
data class CourseDetail(val courseId: String? = null, val title: String? = null, val summary: String? = null) : Parcelable

/** A channel member row of the channel details' Members tab. */
data class MemberDetails(val member: Member? = null)

// Socket events (posted on the EventBus as they arrive)
data class LinkPreview(val messageUuid: String? = null, val links: List<Link>? = null)
/**
 * A deleted message by uuid with its rootMessageUuid. isHardDelete is false unless the event sets
 * it.
 */
data class MessageDeleted(val uuid: String? = null, val rootMessageUuid: String? = null, val isHardDelete: Boolean = false)
/**
 * A pin event carries the message uuid with its new pinned card, while an unpin event carries only
 * the uuid.
 */
data class PinMessageModel(val messageUuid: String? = null, val pinnedInfo: PinnedMessageModel? = null)
data class UnPinMessageModel(val messageUuid: String? = null)
/**
 * enabled is nullable, so an event without it has null here.
 */
data class ReplyToggled(val messageUuid: String? = null, val enabled: Boolean? = null)
/**
 * Carries the whole message together with the member's new blocked state.
 */
data class BlockUnBlockUser(val message: MessageModel? = null, val isBlocked: Boolean = false)

/**
 * Unlike the event classes above, a BlockedUser is Parcelable, so it can travel in a Bundle.
 */
@Parcelize
data class BlockedUser(val userId: String? = null) : Parcelable

/** A reason to report a member, as the report sheet lists it. */
class Reasons(private val id: String, private val text: String) {
    /**
     * Reasons is a plain class, so two with the same id and text are not equal; equals compares
     * identity.
     */
    fun id(): String = id
    fun text(): String = text
}

// Request and response bodies of the community API
data class RequestLinkPreview(val urls: List<String>?)
data class FileUploadResponse(val assets: List<Assets>? = null)
data class EntitiesResponse(val entities: List<Entity>? = null, val role: Int? = null)
data class MessagesResponse(val messages: List<MessageModel>? = null, val rootMessage: MessageModel? = null)
/**
 * Only items defaults to an empty list. The other responses default their lists to null, so their
 * callers must handle null.
 */
data class PinnedItemsResponse(val items: List<PinnedMessageModel> = emptyList())
data class SuggestionsResponse(val suggestions: List<String>? = null)
data class LinksResponse(val links: List<Link>? = null)
data class MembersResponse(val members: List<Member>? = null)
data class FilesResponse(val files: List<Assets>? = null)
