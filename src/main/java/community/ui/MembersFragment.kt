/*
 * Lists a channel's members page by page through the drawer view model, which is scoped to the
 * activity. onViewCreated reads the channel, resets the page counter, sets up the list and
 * requests the first page. Later pages are requested when scrolling stops with the list at its
 * bottom. Each request goes out as a FetchMembers event, and results come back through renderState
 * as a LoadComplete effect, which appends the members to the adapter and clears the loading flag.
 * That flag is set by the scroll trigger and blocks further scroll requests until the effect
 * arrives.
 */
package community.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.community.adapters.MessagesAdapter
import databinding.MembersFragmentBinding
import com.galridex.reader.community.ChannelModel
import com.galridex.reader.community.MemberDetails
import com.community.mvi.BaseMviFragment
import com.community.mvi.CommunityDrawerEvent
import com.community.mvi.CommunityDrawerState
import com.community.mvi.CommunityDrawerViewModel
import base.tag
import com.community.mvi.MembersEffect
import resources.LayoutRes as LayoutIds
import time.DateTimeParser
import com.galridex.reader.utility.ProgressDialogHelper

class MembersFragment : BaseMviFragment<CommunityDrawerState, CommunityDrawerEvent, CommunityDrawerViewModel>() {

    private val TAG = "MembersFragment"

    lateinit var binding: MembersFragmentBinding

    /**
     * The owner is the activity, so state and any pending effect outlive this fragment's view and
     * are shared with other fragments that use the same owner.
     */
    override val viewModel by viewModels<CommunityDrawerViewModel>(
        ownerProducer = { requireActivity() },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )

    private var loading = false

    private var reachedEnd = false

    private var channel: ChannelModel? = null

    /** The next page of members to ask for. */
    private var page = 0

    private var adapter: MessagesAdapter? = null

    /**
     * Compared by reference, so a new LoadComplete object carrying the same members is still
     * applied.
     */
    private var handledLoad: MembersEffect.LoadComplete? = null

    companion object {
        fun newInstance(channelModel: ChannelModel): MembersFragment {
            return MembersFragment().apply {
                arguments = bundleOf(
                    "CHANNEL" to channelModel
                )
            }
        }
    }

    /**
     * Effects come with each state, so a LoadComplete still present on a later render is applied
     * only once.
     */
    override fun renderState(viewState: CommunityDrawerState) {
        when (val effect = viewState.effect) {
            is MembersEffect.LoadComplete -> {
                // The dialog is dismissed on every render that carries a LoadComplete, including
                // ones already applied.
                ProgressDialogHelper.dismiss()
                if (effect !== handledLoad) {
                    handledLoad = effect
                    onLoadComplete(effect)
                }
            }
            is MembersEffect.Started -> {
                ProgressDialogHelper.dismiss()
            }
            is MembersEffect.Empty -> {}
            null -> Unit
        }
    }

    private fun onLoadComplete(effect: MembersEffect.LoadComplete) {
        adapter?.hideLoading()
        effect.members.forEach { adapter?.addMember(MemberDetails(it)) }
        loading = false
    }

    /**
     * Asks for the next page of members; loading clears when its LoadComplete effect arrives.
     */
    private fun fetchMessages(): Unit {
        Log.d(
            TAG, "fetchMessages: " + DateTimeParser.now()
        )
        // page++ sends the current value and then advances it, so the first call asks for page 0
        // and the next for page 1.
        viewModel.dispatch(CommunityDrawerEvent.FetchMembers(channel?.id, page++))
    }


    private fun setupRecyclerView(): Unit {
        LinearLayoutManager(requireActivity()).also {
            binding.recyclerView.layoutManager = it
        }
        adapter = MessagesAdapter(
            requireActivity() as AppCompatActivity,
            ArrayList()
        )
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // canScrollVertically(1) is false when the list cannot move further down. This
                    // runs only on scroll-state changes, not on every scrolled pixel.
                    if (!recyclerView.canScrollVertically(1) && !loading && !reachedEnd) {
                        Log.d(
                           tag(),
                            "onScrollStateChanged: TOP"
                        )
                        loading = true
                        adapter?.showLoading()
                        fetchMessages()
                    }
                }
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, LayoutIds.fragment_members, container, false)
        super.onCreateView(inflater, container, savedInstanceState)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        channel = arguments?.getParcelable<ChannelModel>("CHANNEL")
        // The counter is reset here because the fragment instance, and its counter, can outlive a
        // destroyed view.
        page = 0
        setupRecyclerView()
        fetchMessages()
    }
}
