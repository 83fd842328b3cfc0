/*
 * Shows a channel's pinned messages in a list and returns the one the user taps to the caller.
 * onCreate builds an empty adapter, fills the header from ChannelStore's selected entity and
 * channel, dispatches a LoadPinnedMessages event and starts two collectors that run while the
 * activity is started. Loaded pages arrive through renderViewState and replace the adapter's
 * items. The collectors insert newly pinned messages at the top and remove unpinned ones. The
 * adapter's items list is the state all of these paths share, so the adapter must be created in
 * onCreate before fetchPinnedMessages or the collectors touch it.
 */
package com.community.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import databinding.ActivityPinnedMessagesBinding
import com.community.mvi.BaseMviActivity
import com.galridex.reader.community.ChannelModel
import com.galridex.reader.community.Entity
import com.galridex.reader.community.MessageModel
import com.galridex.reader.community.PinnedMessageModel
import com.community.mvi.CommunityDrawerEvent
import com.community.mvi.CommunityDrawerState
import com.community.mvi.CommunityDrawerViewModel
import com.community.mvi.Resource
import app.status.ChannelRepository
import app.community.media.ChannelStore
import app.community.media.SharedViewModelStore
import com.galridex.reader.utility.ProgressDialogHelper
import kotlinx.coroutines.launch
import time.DateTimeParser
import resources.ColorRes as ColorIds
import resources.LayoutRes as LayoutIds
import app.community.adapters.PinnedMessageAdapter
import app.community.adapters.PinnedMessageListener

class PinnedMessagesActivity :
    BaseMviActivity<CommunityDrawerState, CommunityDrawerEvent, CommunityDrawerViewModel>(),
    PinnedMessageListener {

    lateinit var binding: ActivityPinnedMessagesBinding
    /**
     * Created in onCreate before any other path reads it; the collectors reach it through the
     * companion extension getAdapter.
     */
    private lateinit var adapter: PinnedMessageAdapter
    private var channel: ChannelModel? = null
    private val tag: String = "PinnedMessageActivity"
    private var entity: Entity? = null

    /**
     * Resolved on the first getViewModel call and reused for every later one.
     */
    private val viewModelLazy = lazy {
        createViewModel(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor =
            ContextCompat.getColor(this, ColorIds.colorPrimary95)
        binding = DataBindingUtil.setContentView(this, LayoutIds.activity_pinned_messages)
        ChannelStore.attach(this)
        channel = intent.getParcelableExtra("CHANNEL")
        entity = intent.getParcelableExtra("ENTITY")

        val pinnedItems: MutableList<PinnedMessageModel> = mutableListOf()

        adapter = PinnedMessageAdapter(pinnedItems, this, this)
        binding.recyclerView.run {
            adapter = this@PinnedMessagesActivity.adapter
            layoutManager = LinearLayoutManager(this@PinnedMessagesActivity)
        }

        updateHeader(ChannelStore.getSelectedEntity(), ChannelStore.getSelectedChannel())

        binding.backButton.setOnClickListener { onBackClick(it) }
        fetchPinnedMessages()
        observeStateWhenStarted()
    }

    companion object {
        /**
         * The view model is kept in the store from SharedViewModelStore.getInstance() rather than
         * this activity's own store, and is built by the application-wide AndroidViewModelFactory.
         */
        private fun createViewModel(activity: PinnedMessagesActivity) = ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application).let {
            ViewModelProvider(SharedViewModelStore.getInstance(), it)
                .get(CommunityDrawerViewModel::class.java )
        }

        /**
         * These extensions let the collector classes in this package call the private
         * addPinnedMessageById and read the private adapter.
         */
        internal fun PinnedMessagesActivity.handlePinnedMessageId(id: String) = addPinnedMessageById(id)
        internal fun PinnedMessagesActivity.getAdapter(): PinnedMessageAdapter = adapter


    }

    /**
     * This is called once, from onCreate: repeatOnLifecycle starts the pair of collectors at each
     * start and cancels them at each stop.
     */
    private fun observeStateWhenStarted() {
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { collectPinnedMessages() }
                launch { collectRemovedPinnedMessages() }
            }
        }
    }

    private suspend fun collectPinnedMessages() = PinnedMessagesCollector(this@PinnedMessagesActivity).run()


    override fun onResume() {
        super.onResume()
    }

    private suspend fun collectRemovedPinnedMessages() = PinnedMessageRemovalCollector(this@PinnedMessagesActivity).run()

    private fun addPinnedMessageById(pinnedMessageId: String) {
        // The message arrives through the listener callback. It is turned into a
        // PinnedMessageModel and put at index 0, so the latest pin shows first. An id already in
        // the list is added again as a second row.
        ChannelRepository.getMessageById(pinnedMessageId, object : ChannelRepository.MessageListener {
            override fun onMessage(model: MessageModel) {
                val pinned = PinnedMessageModel.fromMessage(model)
                adapter.items.add(0, pinned)
                adapter.notifyDataSetChanged()
            }
        })
    }

    private fun updateHeader(entity: Entity?, channel: ChannelModel?) {
        // onCreate passes ChannelStore's selected entity and channel here. The channel name is
        // lowercased, so General shows as #general.
        binding.titleTextView.text = "Pinned messages in ${entity?.title}"
        binding.channelNameTextView.text = "#${channel?.name?.lowercase()}"
    }


    private fun onBackClick(view: View) {
        finish()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun getViewModel(): CommunityDrawerViewModel = viewModelLazy.value

    override fun renderViewState(viewState: CommunityDrawerState) {
        viewState.resource?.let {
            when (it) {
                is Resource.Success -> {
                    // dismiss runs on both Success and Error, so every fetch ends the progress
                    // that ProgressDialogHelper.showProgress started.
                    ProgressDialogHelper.dismiss()
                    // A success replaces the whole list with the page's items, so rows that the
                    // collectors added or removed before this are replaced too.
                    val pinnedItems = it.data.items
                    adapter.replaceMessages(pinnedItems)

                }

                is Resource.Error -> {
                    Log.e("PinnedMessages", "Error fetching pinned messages: ${it.error.message}")
                    Toast.makeText(
                        this@PinnedMessagesActivity,
                        "Failed to load pinned messages",
                        Toast.LENGTH_SHORT
                    ).show()
                    ProgressDialogHelper.dismiss()
                }

                // Loading only logs; fetchPinnedMessages has already shown the progress dialog.
                Resource.Loading -> {
                    Log.d("PinnedMessages", "Loading pinned messages...")
                }
            }
        }
    }

    override fun onItemClick(position: Int) {
        // The cast assumes position indexes a PinnedMessageModel in adapter.items. The caller
        // receives the message id and its createdAt under PINNED_MESSAGE_ID and CREATED_AT with
        // RESULT_OK; either may be null when the item has no message.
        val item = adapter.items[position] as PinnedMessageModel
        val resultIntent = Intent()
        resultIntent.putExtra("PINNED_MESSAGE_ID", item.message?.id)
        resultIntent.putExtra("CREATED_AT", item.message?.createdAt)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    fun fetchPinnedMessages() {
        Log.d(tag, "fetchPinMessages: ${DateTimeParser.now()}")
        ProgressDialogHelper.showProgress(this)
        // The cursor is the messageId of the first item that is neither hidden nor deleted, sent
        // with the direction previous. With no such item, as on the first call from onCreate while
        // the list is still empty, an empty cursor is sent.
        val i = adapter.items.filterNot {
            it.isHidden || it.isDeleted
        }.firstOrNull()?.messageId ?: ""
        getViewModel().dispatch(
            CommunityDrawerEvent.LoadPinnedMessages(
                ChannelStore.getSelectedEntity()?.id,
                ChannelStore.getSelectedEntity()?.entityId,
                i, "previous"
            )
        )
    }
}
