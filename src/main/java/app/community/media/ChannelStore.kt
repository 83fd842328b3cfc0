/*
 * Holds the community chat's process-wide selection (entity, channel, and whether a chat is on
 * screen) in plain fields, and gathers the formatting and media helpers the chat screens share.
 * Text helpers turn nulls into empty strings or null rather than throwing. Date helpers go through
 * DateTimeParser and format in the device locale. Media helpers read local files for duration and
 * thumbnails. Two top-level functions pick avatar colours and initials.
 */
package app.community.media

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.util.Patterns
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.galridex.reader.community.ChannelModel
import com.galridex.reader.community.Entity
import com.galridex.reader.community.Member
import com.galridex.reader.community.MessageModel
import com.galridex.reader.community.Reaction
import com.vdurmont.emoji.EmojiParser
import resources.ColorRes
import time.DateTimeParser
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The community chat's shared state and helpers: the entity and channel open now, names, dates,
 * message text, reactions, media files.
 */
object ChannelStore {

    /**
     * Every screen shares these through this object. Each holds its value until the next setter
     * call; nothing here clears it.
     */
    private var selectedEntity: Entity? = null
    private var selectedChannel: ChannelModel? = null
    private var chatOpen = false

    fun setSelectedEntity(entity: Entity?) {
        selectedEntity = entity
    }

    fun getSelectedEntity(): Entity? = selectedEntity

    fun setSelectedChannel(channel: ChannelModel?) {
        selectedChannel = channel
    }

    fun getSelectedChannel(): ChannelModel? = selectedChannel

    /** Whether a channel's chat is on screen (a push for it then needs no notification). */
    fun setChatOpen(open: Boolean) {
        chatOpen = open
    }

    fun isChatOpen(): Boolean = chatOpen

    /** "First Last", the name, or the username, whichever the member has. */
    fun displayName(member: Member?): String {
        if (member == null) return ""
        // Blank parts are dropped: firstName "Ana" with lastName null or "  " gives "Ana". Only
        // when both are missing or blank do name, then username, apply.
        val full = listOfNotNull(member.firstName, member.lastName).filter { it.isNotBlank() }.joinToString(" ")
        return full.ifEmpty { member.name ?: member.username ?: "" }
    }

    /** The message text as shown: emoji aliases (":smile:") become emoji. */
    fun formatMessage(text: String?): String? = text?.let { EmojiParser.parseToUnicode(it) }

    /**
     * The Date is built from whatever DateTimeParser.parse returns. Null text gives null, and the
     * two formatters below then return "".
     */
    fun parseDate(value: String?): Date? = value?.let { DateTimeParser.parse(it) }?.let { Date(it) }

    /**
     * Day, short month and year in the device locale, with a new SimpleDateFormat made on each
     * call.
     */
    fun formatDate(value: String?): String =
        parseDate(value)?.let { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(it) } ?: ""

    /**
     * 12-hour clock with an AM/PM marker.
     */
    fun formatTime(value: String?): String =
        parseDate(value)?.let { SimpleDateFormat("hh:mm a", Locale.getDefault()).format(it) } ?: ""

    /** The day a message belongs to, as its date separator shows it. */
    fun getDateLabel(message: MessageModel): String = formatDate(message.createdAt)

    /**
     * 0 gives "0 replies"; only exactly 1 is singular.
     */
    fun formatReplyCount(count: Int): String = if (count == 1) "1 reply" else "$count replies"

    fun formatFileSize(size: Long?): String {
        val bytes = size ?: 0
        return when {
            // Null, zero and negative sizes all show nothing.
            bytes <= 0 -> ""
            bytes < 1024 -> "$bytes B"
            // Whole kilobytes by integer division: 1536 bytes shows "1 KB". From 1048576 bytes on,
            // sizes show one decimal, so 1572864 shows "1.5 MB", and Locale.US keeps the dot.
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        }
    }

    fun formatEntityType(type: String?): String = type?.lowercase(Locale.ROOT) ?: ""

    /**
     * A null channel or a null type reads "channel".
     */
    fun formatChannelType(channel: ChannelModel?): String = channel?.type?.lowercase(Locale.ROOT) ?: "channel"

    /** The web addresses in [text], in order. */
    fun extractUrls(text: String?): List<String> {
        if (text.isNullOrEmpty()) return emptyList()
        // Uses Android's WEB_URL pattern; each non-overlapping match is added in the order found.
        val matcher = Patterns.WEB_URL.matcher(text)
        val urls = ArrayList<String>()
        while (matcher.find()) urls.add(matcher.group())
        return urls
    }

    /** The text as analytics keeps it: at most 100 characters. */
    fun getAnalyticsText(text: String?): String = text.orEmpty().take(100)

    /** Reactions grouped by emoji name, in the order each emoji first appears. */
    fun groupReactions(reactions: List<Reaction>?): HashMap<String, ArrayList<Reaction>> {
        val groups = LinkedHashMap<String, ArrayList<Reaction>>()
        // Each reaction is grouped by its name, else its unicode, else "". The LinkedHashMap keeps
        // first-appearance order even though the declared type is HashMap. Null input gives an
        // empty map.
        reactions?.forEach { reaction ->
            groups.getOrPut(reaction.name ?: reaction.unicode ?: "") { ArrayList() }.add(reaction)
        }
        return groups
    }

    /** The emoji of a reaction whose unicode doesn't decode to one character, from its shortcode. */
    fun getEmojiFallback(shortcode: String?): String =
        EmojiParser.parseToUnicode(":" + shortcode.orEmpty().trim(':') + ":")

    /** The HTML code of an emoji ("&#x1f44d;"). */
    fun getEmojiCode(emoji: String?): String? = emoji?.let { EmojiParser.parseToHtmlHexadecimal(it) }

    fun hasPermission(activity: Activity?, permission: String): Boolean =
        activity != null && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /** The file name at the end of a path or URL. */
    fun extractFileName(path: String?): String = path.orEmpty().substringAfterLast('/')

    /** Length of a local audio or video file in seconds (0 when it can't be read). */
    fun getMediaDuration(context: Context, path: String?): Long = try {
        // Any failure (a null or unreadable path, or a missing or non-numeric duration) falls
        // through to 0. METADATA_KEY_DURATION is in milliseconds and is truncated to whole
        // seconds, so 90500 ms gives 90.
        MediaMetadataRetriever().run {
            setDataSource(path)
            val duration = (extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L) / 1000
            release()
            duration
        }
    } catch (e: Exception) {
        0L
    }

    /** A frame of a local video saved as a JPEG in the cache; its path, or null. */
    fun generateThumbnail(context: Context, path: String?): String? {
        // A null path, or a video with no frame to extract, gives null before any file is made.
        val frame: Bitmap = path?.let {
            @Suppress("DEPRECATION")
            ThumbnailUtils.createVideoThumbnail(it, MediaStore.Images.Thumbnails.MINI_KIND)
        } ?: return null
        // Named after the video file, so a second thumbnail of a same-named video replaces the
        // first. A failing write throws to the caller.
        val file = File(context.cacheDir, "thumb_" + extractFileName(path) + ".jpg")
        FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return file.absolutePath
    }

    /** Makes the screen's status bar the community colour. */
    fun attach(activity: Activity) {
        activity.window.statusBarColor = ContextCompat.getColor(activity, ColorRes.colorPrimary95)
    }

    /** Full screen: the system bars hide until swiped in. */
    fun hideSystemUi(activity: Activity) {
        // Content is laid out behind the system bars, so hiding them does not shift the layout.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).run {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
}

/** A text and a background colour for an avatar without a picture, picked by [hash]. */
fun colorPair(hash: Int): IntArray {
    // Each pair is [text, background]. floorMod keeps the index non-negative, so hash 4 gives the
    // primary pair and hash -3 the neutral one.
    val pairs = arrayOf(
        intArrayOf(ColorRes.colorPrimary, ColorRes.colorPrimary95),
        intArrayOf(ColorRes.colorNeutral20, ColorRes.colorNeutral95)
    )
    return pairs[Math.floorMod(hash, pairs.size)]
}

/** The first letter of a name ("" for none). */
fun firstLetter(name: String?): String = name?.trim()?.take(1) ?: ""
