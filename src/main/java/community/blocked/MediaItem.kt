/*
 * A mutable holder for one picked file. Path, type and URI are fixed, while selection, thumbnail,
 * upload progress and upload status change as the sheet and the upload go on.
 */
package community.blocked

/** A file picked for a message: a recent-media tile of the attachment sheet, or a composer upload row. */
class MediaItem(val path: String?, val type: String? = null, val uri: String? = null) {
    var isSelected: Boolean = false
    var thumbnailPath: String? = null
    var progress: Int = 0
    var status: UploadStatus = UploadStatus.STARTED
}

enum class UploadStatus { STARTED, FINISHED }
