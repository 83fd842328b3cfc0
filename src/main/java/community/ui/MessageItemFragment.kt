/*
 * Binds one chat message into an inflated item layout. newInstance stores the message model as a
 * parcelable argument, and onViewCreated reads it back. It then passes the model through the
 * parent MessageFragment's adapter, which applies the block state before any view is filled. From
 * that display model the code sets the name, text, avatar, time, reactions and media grid, and the
 * parent fragment draws the reactions. The fragment has to be a child of a MessageFragment,
 * because its parent is cast to that type several times.
 */
package community.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import app.community.media.ChannelStore
import app.community.media.MediaPicker
import com.galridex.reader.community.Assets
import com.galridex.reader.community.MessageModel
import app.community.adapters.MediaGridAdapter
import community.databinding.ItemMessageBinding
import resources.LayoutRes as LayoutIds

class MessageItemFragment : Fragment() {

    companion object {
        /**
         * The "MESSAGE" key must match the key that onViewCreated reads.
         */
        fun newInstance(model: MessageModel?) = MessageItemFragment().apply {
            arguments = Bundle().apply { putParcelable("MESSAGE", model) }
        }
    }

    lateinit var binding: ItemMessageBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The binding is assigned here, before onViewCreated uses it, and the layout is not
        // attached to the container.
        binding = DataBindingUtil.inflate(inflater, LayoutIds.item_message, container, false)
        super.onCreateView(inflater, container, savedInstanceState)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The next line unwraps the model with !!, so a missing or null argument throws there.
        val model = arguments?.getParcelable("MESSAGE") as MessageModel?
        val displayModel = (parentFragment as MessageFragment).messageAdapter?.applyBlockState(model!!)
        // Members with role 1 get a padded, highlighted name
        if (displayModel?.member?.role == 1) {
            // The surrounding spaces pad the name inside its highlighted background.
            binding.txtName.text = " ${displayModel.member?.let { ChannelStore.displayName(it) }} "
            binding.txtName.setBackgroundColor(Color.parseColor("#F8D372"))
        } else {
            binding.txtName.text = displayModel?.member?.let { ChannelStore.displayName(it) }
            // A background of 0 is transparent and clears any highlight.
            binding.txtName.setBackgroundColor(0)
        }
        (parentFragment as MessageFragment).messageAdapter?.renderMessageText(activity as AppCompatActivity, displayModel, binding.txtMessage)
        MediaPicker.loadAvatar(
            binding.imgAvatar,
            displayModel?.member?.avatarUrl,
            binding.txtAvatarInitials,
            ChannelStore.displayName(displayModel?.member),
            displayModel?.member?.profileUrl
        )
        // The time text is null when there is no display model.
        binding.txtTime.text = displayModel?.let { ChannelStore.formatTime(it.createdAt) }
        if (displayModel != null) {
            binding.flowReactions.visibility = View.VISIBLE
            (parentFragment as MessageFragment).renderReactions(displayModel, binding.flowReactions)
            // The media grid is shown only when the assets list is non-null and non-empty, and it
            // must be an ArrayList for the cast below.
            if (displayModel.metadata?.assets.isNullOrEmpty().not()) {
                binding.rvAssets.visibility = View.VISIBLE
                binding.rvAssets.adapter = MediaGridAdapter(requireActivity() as AppCompatActivity, parentFragment as MessageFragment, displayModel, displayModel.metadata?.assets as ArrayList<Assets>)
            } else binding.rvAssets.visibility = View.GONE
        }
        // All three extra rows are hidden for every message.
        binding.txtExtraInfo.visibility = View.GONE
        binding.txtExtraStatus.visibility = View.GONE
        binding.txtExtraAction.visibility = View.GONE
    }
}
