/*
 * Shows a draft message's pending attachments as rows in a RecyclerView, picking an image, video,
 * audio or document layout for each row from its file path. The adapter reads and changes the same
 * list it was given, and the fragment shares that list through getItems. While binding a row, it
 * stores a progress callback in the fragment's reactionsMap under that position. It also hands the
 * play, remove and add buttons over to the fragment. Upload progress and status can also arrive by
 * path through updateProgressForPath and updateUploadStatus, which find the row, change the item
 * and notify the adapter so the row is bound again.
 */
package app.community.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemAttachmentBinding
import app.community.media.Analytics2
import app.community.media.AttachmentHelper
import app.community.media.ChannelStore
import app.community.media.MediaPicker
import community.blocked.UploadStatus
import com.galridex.reader.utility.formatSecondsToClock
import community.blocked.MediaItem
import community.ui.MessageFragment
import com.galridex.reader.community.Assets
import java.io.File

class AttachmentAdapter(
    private val activity: AppCompatActivity,
    private val items: ArrayList<MediaItem>,
    private val messageFragment: MessageFragment
) :
    RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>() {
    /**
     * Returns the backing list itself, not a copy, so the caller's changes show up here only after
     * an adapter notify call.
     */
    fun getItems(): ArrayList<MediaItem> {
        return items
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        try {
            holder.getBinding().run {
                val item: MediaItem = items[position]
                // File.length() gives 0 for a file that does not exist, so a missing path still
                // binds with a zero size.
                val fileSize = File(item.path).length()

                val fileSizeFormatted = ChannelStore.formatFileSize(fileSize)
                // The type checks run in order: image, then video, then audio, and any other path
                // falls through to the document layout. Each branch sets visibility again because
                // a recycled holder keeps the previous row's state.
                if (AttachmentHelper.isImageFile(item.path)) {
                    layoutMedia.visibility = View.VISIBLE
                    ivPlayVideo.visibility = View.GONE
                    layoutAudio.visibility = View.GONE
                    txtVideoDuration.visibility = View.GONE
                    layoutDocument.visibility = View.GONE

                    MediaPicker.loadImageFile(ivImage, File(item.path))

                } else if (AttachmentHelper.isVideoFile(item.path)) {
                    layoutMedia.visibility = View.VISIBLE
                    ivPlayVideo.visibility = View.VISIBLE
                    layoutAudio.visibility = View.GONE
                    txtVideoDuration.visibility = View.VISIBLE
                    layoutDocument.visibility = View.GONE

                    // Use cached thumbnail if available, otherwise generate and cache it
                    if (item.thumbnailPath.isNullOrEmpty()) {
                        // The generated thumbnail path is saved on the item, so later binds of the
                        // same row reuse it instead of generating it again.
                        item.thumbnailPath = ChannelStore.generateThumbnail(
                            activity,
                            item.path
                        )
                    }
                    MediaPicker.loadImageFile(ivImage, File(item.thumbnailPath))
                    txtVideoDuration.setText(
                        formatSecondsToClock(
                            ChannelStore.getMediaDuration(
                                activity,
                                item.path
                            ).toInt()
                        ).toString()
                    )
                } else if (AttachmentHelper.isAudioFile(item.path)) {
                    layoutMedia.visibility = View.GONE
                    ivPlayVideo.visibility = View.GONE
                    layoutDocument.visibility = View.GONE
                    layoutAudio.visibility = View.VISIBLE
                    txtAudioDuration.setText(
                        formatSecondsToClock(
                            ChannelStore.getMediaDuration(
                                activity,
                                item.path
                            ).toInt()
                        ).toString()
                    )
                } else {
                    layoutMedia.visibility = View.GONE
                    layoutDocument.visibility = View.VISIBLE
                    ivPlayVideo.visibility = View.GONE
                    layoutAudio.visibility = View.GONE
                    txtFileName.setText(AttachmentHelper.getLastPathSegment(item.path))
                    ivFileIcon.setImageResource(AttachmentHelper.iconForExtension(AttachmentHelper.getExtension(item.path)))

                    // Show file size for documents if available
                    if (fileSizeFormatted.isNullOrEmpty()) {
                        txtFileSize.visibility = View.GONE
                    } else {
                        txtFileSize.visibility = View.VISIBLE
                        txtFileSize.setText(ChannelStore.formatFileSize(File(item.path).length()))
                    }
                }
                // Update progress
                progressUpload.progress = item.progress.toInt()
                // The bar is hidden only for FINISHED. Every other status keeps it visible,
                // including the status set by the callback below.
                progressUpload.visibility =
                    if (item.status == UploadStatus.FINISHED) View.GONE else View.VISIBLE

                // Apply progress in hook for this specific item
                val hookFn: (Int) -> Unit = { percent ->
                    item.progress = percent
                    progressUpload.progress = item.progress.toInt()
                    if (item.progress > 99) {
                        // The threshold is above 99, so a percent of 99 keeps the item uploading
                        // and 100 marks it FINISHED. The notify below then rebinds the row, and
                        // the rebind hides the bar.
                        item.status = UploadStatus.FINISHED
                    }
                    // The row's current position: an attachment removed above it moves it up.
                    holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { notifyItemChanged(it) }
                }
                // The fragment finds this row's callback by the position it had at bind time, and
                // calls it with a percent to push progress into the item and its bar.
                messageFragment?.reactionsMap?.put(position, hookFn)

                // Setup audio play/pause functionality
                audioSeekbar.setOnTouchListener(ConsumeTouchListener())

                // Playback is left to the fragment, which gets this row's button, duration text
                // and seek bar so it can update them. The seek bar above rejects every user touch.
                // The analytics call runs on every tap, whether it plays or pauses.
                ibPlayPause.setOnClickListener { view ->
                    val audioUrl: String? = item.path

                    if (audioUrl != null) {
                        messageFragment.handleAudioPlayPause(
                            position,
                            ibPlayPause,
                            txtAudioDuration,
                            audioSeekbar,
                            audioUrl
                        )
                        Analytics2.trackAudioPlay(
                            ChannelStore.getMediaDuration(
                                activity,
                                item.path
                            ).toInt()
                        )
                    }
                }
                // An audio row releases the fragment's media player and logs a stop before it is
                // taken out of the list.
                ibRemove.setOnClickListener { view ->
                    if (AttachmentHelper.isAudioFile(item.path)) {
                        messageFragment.releaseMediaPlayer()
                        Analytics2.trackAudioStop()
                    }
                    removeAttachment(item.path)
                }
                // The fragment cancels any recording first, then opens the attachment chooser.
                btnAddAttachment.setOnClickListener { view ->
                    messageFragment.cancelRecording()
                    messageFragment.openChooseAttachmentDialog()
                }
            }
        } catch (ex: Exception) {
            // Any exception thrown while binding is printed and then dropped, so the row keeps
            // whatever the holder already showed.
            ex.printStackTrace()
        }
    }

    /**
     * Keeps the generated binding so a bind can reach the row's views directly.
     */
    class AttachmentViewHolder(private val binding: ItemAttachmentBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun getBinding(): ItemAttachmentBinding {
            return binding
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AttachmentViewHolder {
        // attachToParent is false because the RecyclerView attaches the row view itself.
        val binding = ItemAttachmentBinding.inflate(
            LayoutInflater.from(
                activity
            ), parent, false
        )
        return AttachmentViewHolder(binding)
    }

    /**
     * Uploaded assets are matched by local path and removed even when no list item matches. Only
     * the first list item with that path is removed. For example, with two items sharing a path,
     * one row stays but every asset with that path is gone.
     */
    fun removeAttachment(attachmentPath: String?) {
        // Find the index of the attachment to remove
        val indexToRemove = items.indexOfFirst { item ->
            item.path.equals(attachmentPath)
        }
        if (messageFragment != null) {
            messageFragment.uploadedAssets.removeAll { asset: Assets -> asset.localPath.equals(attachmentPath) }
        }

        // Remove from the list and notify adapter
        if (indexToRemove >= 0) {
            items.removeAt(indexToRemove)
            // notifyItemRemoved moves every later row up by one. This is why the progress callback
            // looks up the row's current position instead of keeping the one it had at bind time.
            notifyItemRemoved(indexToRemove)
            // Update send button visibility after removing an attachment
            messageFragment?.updateSendButton()
        }
    }

    /**
     * An unknown path gives -1 and nothing changes. The item is passed as the payload, but only
     * the two-argument bind is overridden here, so the whole row is bound again.
     */
    fun updateProgressForPath(attachmentPath: String?, progress: Int) {
        val index = indexOfAttachment(attachmentPath)
        if (index >= 0) {
            val item = items[index]
            item.progress = progress
            notifyItemChanged(index, item)
        }
    }

    /**
     * Works the same way as progress updates. Setting FINISHED here hides the row's progress bar
     * on the next bind.
     */
    fun updateUploadStatus(attachmentPath: String?, uploadStatus: UploadStatus) {
        val index = indexOfAttachment(attachmentPath)
        if (index >= 0) {
            val item = items[index]
            item.status = uploadStatus
            notifyItemChanged(index, item)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // Add a new attachment
    fun addAttachment(attachmentItem: MediaItem) {
        Log.d("MessageFragment >>>", "addAttachment: ${attachmentItem.path}")
        items.add(attachmentItem)
        // The item goes at the end, so the new index is size - 1 after the add. For example, two
        // items become three and index 2 is notified.
        notifyItemInserted(items.size - 1)
    }

    /**
     * Returns the index of the first item whose path equals the given one, or -1 when there is
     * none. Both update methods use this lookup.
     */
    fun indexOfAttachment(attachmentPath: String?): Int {
        run {
            return items.indexOfFirst { item ->
                item.path.equals(attachmentPath)
            }
        }
    }
}
