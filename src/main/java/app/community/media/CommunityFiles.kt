/*
 * Helpers for community uploads. They turn a picked Uri into a local path, choose the media-read
 * permission for the running Android version, and stream a file to OkHttp while reporting percent
 * done. They also build the welcome rows of an empty channel.
 */
package app.community.media

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import com.galridex.reader.community.ChannelModel
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import resources.DrawableRes
import java.io.File

/** The local file behind a picked content or file Uri (content is copied into the cache first). */
object FilePathResolver {
    fun resolve(context: Context, uri: Uri): String? {
        // file: Uris already name a local file and are used as they are; every other scheme is
        // copied.
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: return null
        // Only the last segment of the name is kept, so the copy stays in the cache dir. A later
        // pick with the same name overwrites it.
        val file = File(context.cacheDir, name.substringAfterLast('/'))
        // A Uri the resolver can't open gives null, and no file is written.
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { from -> file.outputStream().use { from.copyTo(it) } }
        return file.absolutePath
    }
}

/** The runtime permissions that read the user's media, by Android version. */
object MediaPermissions {
    /**
     * From API 33 (Android 13), storage reading is split into per-media permissions; older
     * versions use the single storage permission.
     */
    fun imagesPermission(): String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

    fun videoPermission(): String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE

    fun audioPermission(): String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
}

/** An upload body that reports how much of [file] was written, in percent, on the main thread (the list it updates lives there). */
class ProgressRequestBody(
    private val file: File,
    private val mimeType: String,
    private val onProgress: (Int) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = mimeType.toMediaTypeOrNull()

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        // At least 1, so an empty file can't divide by zero; such a file reads nothing and reports
        // no progress.
        val total = file.length().coerceAtLeast(1)
        var written = 0L
        val buffer = ByteArray(8192)
        file.inputStream().use { input ->
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                sink.write(buffer, 0, n)
                written += n
                // Long math avoids overflow on large files. A 20000-byte file reports 40, 81, then
                // 100 after its three reads of up to 8192 bytes.
                val percent = (written * 100 / total).toInt()
                Handler(Looper.getMainLooper()).post { onProgress(percent) }
            }
        }
    }
}

/** The rows of an empty channel's welcome: what the channel is for. */
object ChannelItemMapper {
    fun buildItemMap(channel: ChannelModel?): LinkedHashMap<Int, String> {
        val items = LinkedHashMap<Int, String>()
        // A blank or missing description leaves the map empty. The key is a drawable resource id
        // for the row icon.
        channel?.description?.takeIf { it.isNotBlank() }?.let { items[DrawableRes.open_book] = it }
        return items
    }
}
