package app.community.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.galridex.reader.utility.showShortToast
import app.community.media.MediaPicker
import community.blocked.MediaItem
import community.ui.AttachmentChooserDialog
import databinding.ItemAttachmentBinding
import resources.DrawableRes as ResDrawable

class AttachmentPickerAdapter(
    private val activity: AppCompatActivity,
    private val items: List<MediaItem>,
    private val dialogFragment: AttachmentChooserDialog
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun bindItem(holder: AttachmentViewHolder, position: Int) {
        try {
            val item = items[position]

            MediaPicker.loadRoundedImage(holder.binding.ivImage, item.path)
            if (item.isSelected) {
                holder.binding.ivSelect.setImageResource(ResDrawable.ic_n_tick)
            } else {
                holder.binding.ivSelect.setImageResource(ResDrawable.shape_circle)
            }

            holder.binding.ivImage.setOnClickListener {
                onItemClick(item, position, it)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onItemClick(item: MediaItem, position: Int, view: View) {
        val count = items.count { it.isSelected }
        if (!item.isSelected && count >= 5) {
            showShortToast(
                "Maxmimum 5 images can be selected at a time."
            )

        } else {
            item.isSelected = !item.isSelected
            notifyItemChanged(position)
        }

        val count1 = items.count { it.isSelected }
        if (count1 > 0) {
            dialogFragment.binding.sendButton.visibility = View.VISIBLE
        } else {
            dialogFragment.binding.sendButton.visibility = View.GONE
        }
    }

    /** Getters **/
    fun getItems() = items

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        i: Int
    ): AttachmentViewHolder {
        val viewBinding = ItemAttachmentBinding.inflate(
            LayoutInflater.from(activity), viewGroup, false
        )
        return AttachmentViewHolder(viewBinding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        bindItem(holder as AttachmentViewHolder, i)
    }

    class AttachmentViewHolder(
        val binding: ItemAttachmentBinding
    ) : RecyclerView.ViewHolder(binding.root)

}
