/*
 * Shows the files of a channel in a RecyclerView, with an empty view when there are none. The
 * channel arrives through the arguments set by newInstance. onViewCreated sends its id to the
 * activity-scoped CommunityDrawerViewModel as a FetchRecentFiles event, and the resulting state
 * comes back through renderState. Only a Success result changes the screen: it dismisses the
 * progress dialog, sets a FileAdapter over the files and shows or hides the empty view.
 */
package community.ui

import app.community.adapters.FileAdapter as RecentFilesAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import com.galridex.reader.utility.ProgressDialogHelper
import com.galridex.reader.community.Assets
import com.galridex.reader.community.ChannelModel
import databinding.RecentFilesBinding
import com.community.mvi.BaseMviFragment
import com.community.mvi.CommunityDrawerEvent
import com.community.mvi.CommunityDrawerState
import com.community.mvi.CommunityDrawerViewModel
import com.community.mvi.RecentFilesResult
import resources.LayoutRes as LayoutIds

class RecentFilesFragment : BaseMviFragment<CommunityDrawerState, CommunityDrawerEvent, CommunityDrawerViewModel>() {

    lateinit var binding: RecentFilesBinding

    /**
     * Scoped to the activity, so this fragment shares one view model, and the state it holds, with
     * other fragments of the same activity.
     */
    override val viewModel: CommunityDrawerViewModel by viewModels(
        ownerProducer = { requireActivity() },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )

    companion object {

        fun newInstance(channelModel: ChannelModel) : RecentFilesFragment {
            return RecentFilesFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable("CHANNEL", channelModel)
                arguments = bundle
            }
        }
    }

    override fun renderState(viewState: CommunityDrawerState) {
        // A null recentFilesResult leaves the screen unchanged, and the Loading and Error branches
        // do nothing either.
        viewState.recentFilesResult?.let { result ->
            when (result) {
                is RecentFilesResult.Loading -> {

                }
                is RecentFilesResult.Success -> {
                    ProgressDialogHelper.dismiss()
                    val baseResponse = result.response

                    baseResponse?.let {
                        // When the response or its file list is null, any adapter that was set
                        // earlier stays in place.
                        it.files?.let { recentFiles ->
                            val activity: AppCompatActivity = requireActivity() as AppCompatActivity

                            binding.recyclerView.adapter =
                                RecentFilesAdapter(
                                    activity,
                                    recentFiles as ArrayList<Assets>
                                )
                        }
                    }

                    // The empty view follows whatever adapter is now set: no adapter or an empty
                    // list shows it, and at least one file hides it.
                    val collection = (binding.recyclerView.adapter as RecentFilesAdapter?)?.files

                    if (collection?.isNotEmpty() == true) {
                        binding.emptyView.visibility = View.GONE
                    } else {
                        binding.emptyView.visibility = View.VISIBLE
                    }
                }
                is RecentFilesResult.Error -> {

                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(
            inflater,
            LayoutIds.fragment_recent_files,
            container,
            false
        )

        // Its return value is ignored, because the binding root is the view this fragment returns.
        super.onCreateView(inflater, container, savedInstanceState)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val channel: ChannelModel? = arguments?.getParcelable("CHANNEL")

        // A missing channel argument sends a null id with the event.
        viewModel.dispatch(CommunityDrawerEvent.FetchRecentFiles(channel?.id))
    }
}
