package app.community.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.community.media.AttachmentHelper
import app.community.media.MediaPicker
import com.galridex.reader.community.Assets
import com.galridex.reader.community.MessageModel
import community.ui.MessageFragment
import databinding.ItemAssetBinding

class MediaGridAdapter(
    private val activity: AppCompatActivity,
    private val fragment: MessageFragment?,
    private val message: MessageModel,
    private val files: ArrayList<Assets>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val logTag = "FreeSessionAdapter"

    fun bindItem(holder: AssetsViewHolder, position: Int) {
        val assets = files[position]

        holder.binding.ivAsset
            .setVisibility(View.VISIBLE)
        MediaPicker
            .loadRoundedImage(
                holder.binding.ivAsset,
                assets.url
            )
        // The fourth cell shows how many files are not listed
        if (position == 3 && files.size > 4) {
            holder.binding.tvMoreCount
                .setVisibility(View.VISIBLE)
            holder.binding.tvMoreCount
                .setText("+" + (files.size - 4))
            holder.binding.viewOverlay
                .setVisibility(View.VISIBLE)
        } else {
            holder.binding.viewOverlay
                .setVisibility(View.GONE)
            holder.binding.tvMoreCount
                .setVisibility(View.GONE)
        }
        holder.itemView.setOnClickListener {
            onFileClick(
                assets,
                it
            )
        }
    }

    private fun onFileClick(assets: Assets, view: View) {
        openAsset(
            activity,
            fragment,
            assets
        )
    }

    private fun openAsset(
        activity: AppCompatActivity,
        fragment: MessageFragment?,
        assets: Assets
    ) {
        if (fragment != null) {
            AttachmentHelper
                .openAttachment(
                    activity,
                    fragment,
                    assets,
                    message,
                    files,
                    "message",
                    fragment.replyTo
                )
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): AssetsViewHolder {
        val viewBinding = ItemAssetBinding
            .inflate(
                LayoutInflater.from(activity),
                viewGroup,
                false
            )
        return AssetsViewHolder(viewBinding)
    }

    override fun getItemCount() =
        if (files.size <= 4) files.size else 4

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        bindItem(viewHolder as AssetsViewHolder, position)
    }

    class AssetsViewHolder(
        val binding: ItemAssetBinding
    ) : RecyclerView.ViewHolder(binding.root)
}
