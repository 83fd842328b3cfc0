/*
 * Shows a welcome line and a list of items built from the channel that newInstance stores as a
 * parcelable argument. The view model is shared at activity scope through BaseMviFragment, but
 * renderState is empty, so state changes never alter this view. The screen content is set once, in
 * onViewCreated.
 */
package community.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.activityViewModels
import databinding.ChannelOnboardingBinding
import com.galridex.reader.community.ChannelModel
import com.community.mvi.BaseMviFragment
import com.community.mvi.CommunityDrawerEvent
import com.community.mvi.CommunityDrawerState
import com.community.mvi.CommunityDrawerViewModel
import app.community.media.ChannelItemMapper
import com.galridex.reader.R
import app.community.adapters.LinkedMapAdapter

class ChannelOnboardingFragment:BaseMviFragment<CommunityDrawerState,CommunityDrawerEvent,CommunityDrawerViewModel>() {
    /**
     * activityViewModels shares one instance with the activity and with every other fragment that
     * asks for it there.
     */
    override val viewModel: CommunityDrawerViewModel by activityViewModels()
    override fun renderState(viewState: CommunityDrawerState) {
    }
    lateinit var binding: ChannelOnboardingBinding
    companion object{
        fun newInstance(channelModel: ChannelModel): ChannelOnboardingFragment {
            val frag = ChannelOnboardingFragment()
            val args = Bundle()
            args.putParcelable("CHANNEL",channelModel)
            frag.arguments = args
            return frag
        }
    }
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_channels_onboarding, parent, false
            )
        // The superclass result is discarded, and the view returned is this fragment's own binding
        // root.
        super.onCreateView(inflater,parent,savedInstanceState)
        return binding.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val channelModel = arguments?.getParcelable<ChannelModel>("CHANNEL")
        // If the argument is missing, the name reads as null and the text becomes "Welcome to
        // null".
        binding.welcomeText.text = "Welcome to "+channelModel?.name
        // ChannelItemMapper receives the model as it is, null included, and its map drives the
        // list rows.
        binding.recyclerView.adapter = LinkedMapAdapter(requireActivity() as AppCompatActivity, ChannelItemMapper.buildItemMap(channelModel))
    }
}
