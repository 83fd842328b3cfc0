/*
 * Shows a list of attachments, each row as either a rounded image preview or a type icon, followed
 * by its formatted size and name. Each bind reads the row straight from the files list, and
 * tapping a row hands that asset and the whole list to AttachmentHelper.openAttachment.
 */
package app.community.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.community.media.AttachmentHelper
import app.community.media.ChannelStore
import app.community.media.MediaPicker
import databinding.ItemFileBinding
import com.galridex.reader.community.Assets

class FileAdapter(
    private val activity: AppCompatActivity,
    val files: ArrayList<Assets>
) : RecyclerView.Adapter<FileAdapter.FileViewHolder>() {

    private val TAG = "FreeSessionAdapter"


    class FileViewHolder(val binding: ItemFileBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val inflater = LayoutInflater.from(activity)
        val binding = ItemFileBinding.inflate(inflater, parent, false)
        return FileViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun getItemCount(): Int = files.size

    private fun bindItem(holder: FileViewHolder, position: Int) {
        val asset = files[position]


        // Both views get their visibility set in each branch, because a recycled holder may still
        // be in the other state from an earlier row.
        if (AttachmentHelper.isImageFile(asset.mimeType)) {
            holder.binding.imgFileIcon.visibility = View.GONE
            holder.binding.imgPreview.visibility = View.VISIBLE
            MediaPicker.loadRoundedImage(holder.binding.imgPreview, asset.url)
        } else {
            holder.binding.imgFileIcon.visibility = View.VISIBLE
            holder.binding.imgPreview.visibility = View.GONE
            holder.binding.imgFileIcon.setImageResource(AttachmentHelper.iconForExtension(asset.mimeType))
        }

        holder.binding.txtFileSize.text = ChannelStore.formatFileSize(asset.size)
        holder.binding.txtFileName.text = asset.name


        // The click passes the full files list along with the tapped asset, so the opener receives
        // every attachment in this list, not only the tapped one.
        holder.itemView.setOnClickListener {
            AttachmentHelper.openAttachment(activity, null, asset, null, files, "channel_details")
        }

    }
}
