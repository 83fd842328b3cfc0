/*
 * Turns a player launch intent into at most one media item, with an optional default subtitle
 * track.
 */
package player

import android.content.Intent
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem

/** Reads the media items a player intent names: its data address, with the subtitle extras it carries. */
object IntentUtil {

    fun createMediaItemsFromIntent(intent: Intent): List<MediaItem> {
        // An intent with no data address yields an empty list.
        val uri = intent.data ?: return emptyList()
        val builder = MediaItem.Builder().setUri(uri).setMimeType(intent.getStringExtra("mime_type"))
        val subtitleUri = intent.getStringExtra("subtitle_uri")
        // Without a subtitle address, the subtitle type and language extras are ignored.
        if (subtitleUri != null) {
            val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUri))
                .setMimeType(intent.getStringExtra("subtitle_mime_type"))
                .setLanguage(intent.getStringExtra("subtitle_language"))
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
            // SELECTION_FLAG_DEFAULT marks the subtitle as selected by default.
            builder.setSubtitleConfigurations(listOf(subtitle))
        }
        return listOf(builder.build())
    }
}
