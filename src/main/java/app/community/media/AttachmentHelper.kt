/*
 * Decides how a chat attachment opens from its type string: PDFs go to a PDF viewer, audio to a
 * dialog sheet, video and images to their activities, and CSV files to the system DownloadManager.
 * The image, audio and video checks and typeKeyOf pass the string through getExtension first, so
 * "mp3" and "song.mp3" are treated alike there. The PDF and CSV branches and iconForExtension need
 * the bare label. Downloads first pass a network check and, below API 33, a storage permission
 * check. The started download ids go into one map shared by all calls.
 */
package app.community.media

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import community.ui.MessageFragment
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.openAppSettings
import com.galridex.reader.utility.showLongToast
import com.rajat.pdfviewer.util.saveTo
import fragment.permissions.askPermissions
import permission.PermissionResponse
import community.ui.PlayAudioDialogFragment
import com.community.activities.ChannelDetailsActivity
import com.community.activities.ImagesActivity
import com.community.activities.VideoActivity
import com.rajat.pdfviewer.PdfViewerActivity
import com.galridex.reader.community.Assets
import com.galridex.reader.community.MessageModel
import com.galridex.reader.R
import java.util.Locale

object AttachmentHelper {

    // Download ids mapped to the ids of the assets they were started for.
    private val downloadNames = hashMapOf<Long, String>()

    /**
     * Labels are the lowercase type keys the code compares against; SVG_XML uses "svg+xml" and
     * X_M4A uses "x-m4a", so a label is not always a bare extension.
     */
    enum class FileType(val label: String) {
        IMAGE("image"),
        VIDEO("video"),
        MP4("mp4"),
        PGN("pgn"),
        PDF("pdf"),
        ZIP("zip"),
        PPT("ppt"),
        PPTX("pptx"),
        RAR("rar"),
        JPEG("jpeg"),
        JPG("jpg"),
        PNG("png"),
        SVG("svg"),
        WEBP("webp"),
        SVG_XML("svg+xml"),
        MP3("mp3"),
        AUDIO("audio"),
        WAV("wav"),
        M4A("m4a"),
        X_M4A("x-m4a"),
        MPEG("mpeg"),
        CSV("csv"),
        NONE("none");

        companion object {
            /**
             * Exact, case-sensitive match: "pdf" gives PDF, but "PDF", "a.pdf" or null give NONE.
             */
            fun fromLabel(label: String?): FileType =
                entries.firstOrNull { it.label == label } ?: NONE
        }
    }

    fun openAttachment(
        activity: AppCompatActivity,
        messageFragment: MessageFragment?,
        file: Assets,
        message: MessageModel?,
        filesList: ArrayList<Assets>,
        entryPoint: String? = null,
        context: MessageModel? = null
    ) {
        // Branches are tried in order and the first match wins; a type that matches none, such as
        // "zip", does nothing.
        when {
            // Only an exact "pdf" reaches the viewer; no extension is taken here, so "report.pdf"
            // falls through, matches no later branch, and nothing opens.
            file.type.equals(FileType.PDF.label) ->
                activity.startActivity(PdfViewerActivity.launchPdfFromUrl(activity, file.url, file.name, saveTo.ASK_EVERYTIME, false))

            // Audio is checked before video, so "mpeg" opens the audio sheet; if newInstance gives
            // null, nothing is shown.
            isAudioFile(file.type) ->
                PlayAudioDialogFragment.newInstance(message, file)
                    ?.show(activity.supportFragmentManager, "tag_sheet_transaction_fragment")

            isVideoFile(file.type) ->
                activity.startActivity(Intent(activity, VideoActivity::class.java).apply {
                    putExtra("RESOURCE_LINK", file.url)
                })

            isImageFile(file.type) -> {
                // On a channel screen the channel comes from the activity, elsewhere from the
                // fragment, and a null fragment gives a null channel.
                val channel = if (activity is ChannelDetailsActivity) activity.channel else messageFragment?.channel
                // The logged category is collapsed by resolveMimeCategory, so "png" is logged as
                // "image"; the first id comes from the context message, not from message.
                Analytics2.logMediaOpened(
                    channel, context?.id, mediaType = resolveMimeCategory(file.type),
                    messageId = message?.id, entryPoint = entryPoint
                )
                // The viewer receives only image assets, so POSITION counts within this filtered
                // list: with [pdf, jpg A, png B] and B tapped, the index is 1, not 2.
                val imageAssets = arrayListOf<Assets>().apply {
                    filesList.forEach {
                        if (isImageFile(it.type)) add(it)
                    }
                }
                // Matches by asset id; if the tapped file is not in filesList, the index is -1 and
                // the viewer receives -1.
                val imageIndex = imageAssets.indexOfFirst {
                    it.id.equals(file.id)
                }
                activity.startActivity(
                    Intent(activity, ImagesActivity::class.java)
                        .putExtra("MESSAGE", message)
                        .putParcelableArrayListExtra("ASSETS", imageAssets)
                        .putExtra("POSITION", imageIndex)
                )
            }

            // CSV files are downloaded instead of viewed, with the "Download Started" toast.
            file.type == FileType.CSV.label ->
                downloadFile(activity, file, true)
        }
    }

    /**
     * Groups specific types as image, audio or video, checked in that order; any other type, null
     * included, comes back as given, so "pdf" stays "pdf".
     */
    fun resolveMimeCategory(type: String?): String? = when {
        isImageFile(type) -> FileType.IMAGE.label
        isAudioFile(type) -> FileType.AUDIO.label
        isVideoFile(type) -> FileType.VIDEO.label
        else -> type
    }

    /**
     * Compares the lowercased extension with each of six names: "Photo.JPG" gives "JPG", then
     * "jpg", and matches. The bare word "image" also matches, because getExtension returns it
     * unchanged.
     */
    fun isImageFile(str: String?): Boolean {
        if (str.isNullOrEmpty()) return false
        val array = arrayOf("jpg", "png", "gif", "jpeg", "webp", "image")
        for (i in 0 until 6) {
            val ext = getExtension(str)?.lowercase(Locale.getDefault())
            if (ext.equals(array[i])) return true
        }
        return false
    }

    /**
     * getExtension removes every dot, so "a.tar.mp3" becomes "tarmp3" and is not audio, while
     * "voice.x-m4a" gives "x-m4a" and is.
     */
    fun isAudioFile(str: String?): Boolean {
        if (str.isNullOrEmpty()) return false
        val array = arrayOf("mp3", "wav", "m4a", "x-m4a", "mpeg", "audio")
        for (i in 0 until 6) {
            val ext = getExtension(str)?.lowercase(Locale.getDefault())
            if (ext.equals(array[i])) return true
        }
        return false
    }

    /**
     * Only "mp4" and "video" count, so "clip.mov" and "mpeg" are not video here.
     */
    fun isVideoFile(str: String?): Boolean {
        if (str.isNullOrEmpty()) return false
        val array = arrayOf("mp4", "video")
        for (i in 0 until 2) {
            val ext = getExtension(str)?.lowercase(Locale.getDefault())
            if (ext.equals(array[i])) return true
        }
        return false
    }

    fun isRecognizedType(ext: String?): Boolean = typeKeyOf(ext) != FileType.NONE.label

    /**
     * Looks up the extension without lowercasing: "clip.mp4" gives "mp4", but "CLIP.MP4" gives
     * "none".
     */
    fun typeKeyOf(ext: String?): String = FileType.fromLabel(getExtension(ext)).label

    /**
     * Takes the bare label, not a file name: "pdf" gets the PDF icon, but "a.pdf" gets the unknown
     * one. Entries not listed, such as JPG, PNG or NONE, also get the unknown icon.
     */
    fun iconForExtension(ext: String?): Int = when (FileType.fromLabel(ext)) {
        FileType.VIDEO, FileType.MP4 -> R.drawable.ic_channel_video
        FileType.PGN -> R.drawable.ic_channel_pgn
        FileType.PDF -> R.drawable.ic_channel_pdf
        FileType.PPT, FileType.PPTX -> R.drawable.ic_channel_ppt
        FileType.ZIP, FileType.RAR -> R.drawable.ic_channel_ziprar
        FileType.SVG, FileType.SVG_XML -> R.drawable.ic_channel_image
        FileType.M4A, FileType.X_M4A -> R.drawable.ic_channel_audio
        FileType.MPEG, FileType.AUDIO -> R.drawable.ic_channel_audio
        FileType.MP3, FileType.WAV -> R.drawable.ic_channel_audio
        FileType.IMAGE -> R.drawable.ic_channel_image
        FileType.CSV -> R.drawable.ic_channel_csvicon
        else -> R.drawable.ic_channel_unknown
    }

    private fun ignorePermissionResult(result: PermissionResponse) { }

    private fun onStoragePermissionGranted(result: PermissionResponse) { }

    /**
     * The toast always shows; the settings screen opens only when the response lists at least one
     * denied permission.
     */
    private fun showStoragePermissionDenied(activity: AppCompatActivity, result: PermissionResponse) {
        Toast.makeText(activity, "Kindly provide storage permission", Toast.LENGTH_SHORT).show()
        if (!result.deniedPermissions().isNullOrEmpty()) openAppSettings(activity)
    }

    /**
     * From API 33 it asks for the three media read permissions, below that for external storage
     * read and write. In both cases the denial handler is attached to the returned request.
     */
    fun requestStoragePermission(activity: AppCompatActivity, assets: Assets, showMsg: Boolean) {
        val request = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.askPermissions(
                arrayOf(
                    MediaPermissions.imagesPermission(),
                    MediaPermissions.videoPermission(),
                    MediaPermissions.audioPermission()
                )
            ) { ignorePermissionResult(it) }
        } else {
            activity.askPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) { onStoragePermissionGranted(it) }
        }
        request.onDenied { showStoragePermissionDenied(activity, it) }
    }

    fun downloadFile(activity: AppCompatActivity, file: Assets, showMsg: Boolean): Boolean {
        // False means nothing was queued: either the device is offline or a permission request was
        // started instead.
        if (!AppUtils.isNetworkAvailable(activity)) {
            showLongToast("Please connect to working internet connection")
            return false
        }
        // From API 33 no write permission is checked. Below it, a missing grant starts the
        // permission request and returns, so a later call has to start the download again.
        if (Build.VERSION.SDK_INT < 33 &&
            ContextCompat.checkSelfPermission(
                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestStoragePermission(activity, file, showMsg)
            return false
        }
        if (showMsg) showLongToast("Download Started")
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(Uri.parse(file.url)).apply {
            // The download may use either Wi-Fi or mobile data.
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            setTitle(file.name)
            setDescription("Downloading...")
            allowScanningByMediaScanner()
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Each download is saved under file.name in the public Downloads folder; the title
            // labels the notification.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.name ?: "downloadfileName")
            setMimeType("*/*")
        }
        // enqueue only queues the download, so the true returned below means queued, not finished.
        val downloadId = manager.enqueue(req)
        // Assets without an id are still downloaded but are not recorded in downloadNames.
        file.id?.let { downloadNames.put(downloadId, it) }
        Log.d("Downloading", "downloadFile: $downloadNames")
        return true
    }

    /**
     * Returns everything after the first dot of the name (the last path segment) with all dots
     * removed: "a.tar.gz" gives "targz", and a folder's dots ("/data/com.app/a.mp3") don't count.
     * A name without a dot, or null or empty input, is returned unchanged.
     */
    fun getExtension(str: String?): String? {
        val name = str?.substringAfterLast('/')
        return if (!name.isNullOrEmpty() && name.contains(".")) {
            name.substring(name.indexOf(".")).replace(".", "")
        } else str
    }

    /**
     * Cuts at the first slash, not the last: "a/b/c.png" gives "b/c.png". With no slash, indexOf
     * gives -1 and the whole string comes back; null or empty input gives "".
     */
    fun getLastPathSegment(str: String?): String =
        if (!str.isNullOrEmpty()) str.substring(str.indexOf("/") + 1) else ""
}
