/*
 * Defines the community screens' events and result states, the view model that serves them, and
 * the base fragment that renders them. A screen dispatches a CommunityDrawerEvent. The view model
 * makes the matching suspend API call in viewModelScope, wraps the NetworkResponse as the Success
 * or Error of the matching state type, and sets viewState to a CommunityDrawerState with only that
 * one field filled. BaseMviFragment observes viewState from its view onward and passes each new
 * state to renderState. Alongside this, a set of pinned uuids drives pinnedCount, and two shared
 * flows pass pin and unpin ids to whoever collects them.
 */
package com.community.mvi

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.community.retrofit.ApiInterface
import com.galridex.reader.community.ChannelModel
import com.galridex.reader.community.FilesResponse
import com.galridex.reader.community.Link
import com.galridex.reader.community.Member
import com.galridex.reader.community.MessagesResponse
import com.galridex.reader.community.PinnedItemsResponse
import com.galridex.reader.community.RequestLinkPreview
import com.galridex.reader.community.SuggestionsResponse
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.retrofit.NetworkResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider

/** What a community screen asks its view model for. */
sealed class CommunityDrawerEvent {
    data class SyncChannel(val entityUuid: String?, val channelUuid: String?) : CommunityDrawerEvent()
    /**
     * Dispatched as getMessages with the channel uuid, the anchor and the direction string,
     * unchanged.
     */
    data class FetchMessages(val entityUuid: String?, val channelUuid: String?, val anchor: String?, val direction: String) : CommunityDrawerEvent()
    /**
     * Dispatched as getReplies with the parent message uuid, the anchor and atFirst.
     */
    data class FetchReplies(val entityUuid: String?, val channelUuid: String?, val messageUuid: String?, val anchor: String?, val atFirst: Long?) : CommunityDrawerEvent()
    data class FetchPinnedMessages(val entityUuid: String?, val channelUuid: String?, val cursor: String?, val direction: String) : CommunityDrawerEvent()
    /**
     * Dispatched as the entity-wide pinned list by entityId and cursor, and reported in the
     * resource field rather than pinned.
     */
    data class LoadPinnedMessages(val entityId: String?, val entityEntityId: String?, val cursor: String?, val direction: String) : CommunityDrawerEvent()
    data class FetchSuggestions(val name: String?, val description: String?, val channelUuid: String?) : CommunityDrawerEvent()
    data class FetchLinkPreview(val request: RequestLinkPreview) : CommunityDrawerEvent()
    /**
     * The search result comes back as mentionsResult.
     */
    data class SearchMembers(val entityId: String?, val channelId: String?, val query: String) : CommunityDrawerEvent()
    data class FetchRecentFiles(val channelId: String?) : CommunityDrawerEvent()
    /**
     * page is passed to getMembers as it is, and the result comes back as effect.
     */
    data class FetchMembers(val channelId: String?, val page: Int) : CommunityDrawerEvent()
}

/**
 * Success and Error match the two NetworkResponse outcomes. A null body becomes a Success holding
 * null, and a failed call becomes an Error holding the error body, which may be null.
 */
sealed class ChannelState {
    data class Success(val channel: ChannelModel?) : ChannelState()
    data class Error(val error: ApiError?) : ChannelState()
    object Loading : ChannelState()
}

sealed class MessagesState {
    data class Success(val data: MessagesResponse?) : MessagesState()
    data class Error(val error: ApiError?) : MessagesState()
    object Loading : MessagesState()
}

sealed class RepliesState {
    data class Success(val data: MessagesResponse?) : RepliesState()
    data class Error(val error: ApiError?) : RepliesState()
    object Loading : RepliesState()
}

/**
 * PinnedState and Resource hold non-null payloads. When the body is null, dispatch puts in an
 * empty response, or an ApiError that carries only the HTTP code.
 */
sealed class PinnedState {
    data class Success(val data: MessagesResponse) : PinnedState()
    data class Error(val error: ApiError) : PinnedState()
    object Loading : PinnedState()
}

sealed class Resource {
    data class Success(val data: PinnedItemsResponse) : Resource()
    data class Error(val error: ApiError) : Resource()
    object Loading : Resource()
}

sealed class SuggestionsState {
    data class Success(val data: SuggestionsResponse?) : SuggestionsState()
    data class Error(val error: ApiError?) : SuggestionsState()
    object Loading : SuggestionsState()
}

sealed class LinkPreviewState {
    data class Success(val links: ArrayList<Link>?) : LinkPreviewState()
    data class Error(val error: ApiError?) : LinkPreviewState()
    object Loading : LinkPreviewState()
}

/**
 * A failed member search gives Dismissed rather than an error, so the caller gets no error detail.
 */
sealed class MentionsResult {
    data class Success(val members: List<Member>?) : MentionsResult()
    object Dismissed : MentionsResult()
    object Pending : MentionsResult()
}

sealed class RecentFilesResult {
    data class Success(val response: FilesResponse?) : RecentFilesResult()
    data class Error(val error: ApiError?) : RecentFilesResult()
    object Loading : RecentFilesResult()
}

/**
 * A successful request always gives LoadComplete, with an empty list when the page has no members.
 * A failed request gives Empty.
 */
sealed class MembersEffect {
    /** A page of the channel's members came (empty past the last). */
    data class LoadComplete(val members: List<Member>) : MembersEffect()
    object Started : MembersEffect()
    object Empty : MembersEffect()
}

/** One state holds only the result it reports; the screens act on each non-null result. */
data class CommunityDrawerState(
    val channel: ChannelState? = null,
    val messages: MessagesState? = null,
    val replies: RepliesState? = null,
    val pinned: PinnedState? = null,
    val resource: Resource? = null,
    val suggestions: SuggestionsState? = null,
    val linkPreview: LinkPreviewState? = null,
    val mentionsResult: MentionsResult? = null,
    val recentFilesResult: RecentFilesResult? = null,
    val effect: MembersEffect? = null
)

/** A message id handed on by the pinned / unpinned flows. */
data class MessageIdEvent(val value: String?)

/** The community screens' view model: each event is one call to the community API. */
class CommunityDrawerViewModel : BaseViewModel() {

    /**
     * Plain MutableLiveData that holds only the latest state. An active observer receives every
     * result, but one that becomes active later sees only the most recent.
     */
    override val viewState = MutableLiveData<CommunityDrawerState>()

    /**
     * With extraBufferCapacity 16, tryEmit succeeds without suspending while collectors fall up to
     * 16 ids behind. With no collectors the id is dropped, since these flows replay nothing.
     */
    private val pinnedIds = MutableSharedFlow<MessageIdEvent>(extraBufferCapacity = 16)
    private val removedIds = MutableSharedFlow<MessageIdEvent>(extraBufferCapacity = 16)

    /** The pinned messages of the open channel, as the last pinned page reported them. */
    val pinnedMessages = ArrayList<com.galridex.reader.community.MessageModel>()

    /** The uuids pinned in the open channel: the last pinned page's, with the pins and unpins told since. */
    private val pinnedUuids = LinkedHashSet<String>()

    /** How many messages of the open channel are pinned (the pinned bar's count). */
    val pinnedCount = MutableStateFlow(0)

    /**
     * A getter, so every access builds a new service from the provider's Retrofit. Each dispatch
     * branch uses it once.
     */
    private val api: ApiInterface
        get() = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)

    /**
     * Each call launches its own coroutine, so results can set viewState in a different order than
     * the events were sent. Clearing the view model cancels any calls still running, and their
     * results are never posted.
     */
    fun dispatch(event: CommunityDrawerEvent) {
        viewModelScope.launch {
            // The when covers every subclass of the sealed event type, so a new event class does
            // not compile until a branch is added here.
            val state = when (event) {
                is CommunityDrawerEvent.SyncChannel -> CommunityDrawerState(channel = when (val r = api.getChannel(event.channelUuid)) {
                    is NetworkResponse.Success -> ChannelState.Success(r.body)
                    is NetworkResponse.Error -> ChannelState.Error(r.body)
                })
                is CommunityDrawerEvent.FetchMessages -> CommunityDrawerState(messages = when (val r = api.getMessages(event.channelUuid, event.anchor, event.direction)) {
                    is NetworkResponse.Success -> MessagesState.Success(r.body)
                    is NetworkResponse.Error -> MessagesState.Error(r.body)
                })
                is CommunityDrawerEvent.FetchReplies -> CommunityDrawerState(replies = when (val r = api.getReplies(event.messageUuid, event.anchor, event.atFirst)) {
                    is NetworkResponse.Success -> RepliesState.Success(r.body)
                    is NetworkResponse.Error -> RepliesState.Error(r.body)
                })
                is CommunityDrawerEvent.FetchPinnedMessages -> CommunityDrawerState(pinned = when (val r = api.getPinnedMessages(event.channelUuid)) {
                    is NetworkResponse.Success -> PinnedState.Success(r.body ?: MessagesResponse())
                    is NetworkResponse.Error -> PinnedState.Error(r.body ?: ApiError(code = r.code))
                })
                is CommunityDrawerEvent.LoadPinnedMessages -> CommunityDrawerState(resource = when (val r = api.getEntityPinnedMessages(event.entityId, event.cursor)) {
                    is NetworkResponse.Success -> Resource.Success(r.body ?: PinnedItemsResponse())
                    is NetworkResponse.Error -> Resource.Error(r.body ?: ApiError(code = r.code))
                })
                is CommunityDrawerEvent.FetchSuggestions -> CommunityDrawerState(suggestions = when (val r = api.getSuggestions(event.channelUuid)) {
                    is NetworkResponse.Success -> SuggestionsState.Success(r.body)
                    is NetworkResponse.Error -> SuggestionsState.Error(r.body)
                })
                is CommunityDrawerEvent.FetchLinkPreview -> CommunityDrawerState(linkPreview = when (val r = api.getLinkPreviews(event.request)) {
                    is NetworkResponse.Success -> LinkPreviewState.Success(r.body?.links?.let { ArrayList(it) })
                    is NetworkResponse.Error -> LinkPreviewState.Error(r.body)
                })
                is CommunityDrawerEvent.SearchMembers -> CommunityDrawerState(mentionsResult = when (val r = api.searchMembers(event.entityId, event.channelId, event.query)) {
                    is NetworkResponse.Success -> MentionsResult.Success(r.body?.members)
                    is NetworkResponse.Error -> MentionsResult.Dismissed
                })
                is CommunityDrawerEvent.FetchRecentFiles -> CommunityDrawerState(recentFilesResult = when (val r = api.getRecentFiles(event.channelId)) {
                    is NetworkResponse.Success -> RecentFilesResult.Success(r.body)
                    is NetworkResponse.Error -> RecentFilesResult.Error(r.body)
                })
                is CommunityDrawerEvent.FetchMembers -> CommunityDrawerState(effect = when (val r = api.getMembers(event.channelId, event.page)) {
                    is NetworkResponse.Success -> MembersEffect.LoadComplete(r.body?.members.orEmpty())
                    is NetworkResponse.Error -> MembersEffect.Empty
                })
            }
            // viewModelScope runs on the main dispatcher, so setting value directly is allowed
            // here.
            viewState.value = state
        }
    }

    /**
     * Replaces the pinned list with a page's messages (null clears it) and rebuilds the uuid set
     * from them, skipping null uuids and merging duplicates; the count is then reset. For example,
     * three messages where one uuid is null and two are equal give a count of 1.
     */
    fun setPinnedMessages(messages: List<com.galridex.reader.community.MessageModel>?) {
        pinnedMessages.clear()
        messages?.let { pinnedMessages.addAll(it) }
        pinnedUuids.clear()
        pinnedMessages.mapNotNullTo(pinnedUuids) { it.uuid }
        pinnedCount.value = pinnedUuids.size
    }

    fun onMessagePinned(messageUuid: String) {
        // The id is offered to collectors before the set changes; tryEmit does not suspend.
        pinnedIds.tryEmit(MessageIdEvent(messageUuid))
        // Adding a uuid that is already in the set leaves the count unchanged, so a repeated pin
        // notice is not counted twice.
        pinnedUuids.add(messageUuid)
        pinnedCount.value = pinnedUuids.size
    }

    fun onMessageUnpinned(messageUuid: String) {
        removedIds.tryEmit(MessageIdEvent(messageUuid))
        // Removing a uuid that is not in the set does nothing, so the count always equals the
        // set's size and never goes below zero.
        pinnedUuids.remove(messageUuid)
        pinnedCount.value = pinnedUuids.size
    }

    /**
     * Exposed as a read-only Flow. A collector receives only the ids emitted after it starts
     * collecting.
     */
    fun pinnedMessageIds(): Flow<MessageIdEvent> = pinnedIds

    fun removedMessageIds(): Flow<MessageIdEvent> = removedIds
}

/**
 * A fragment rendering its view model's states: from onViewCreated on, every state the view model
 * sets afterwards goes to renderState (a state set before this view existed is not replayed).
 */
abstract class BaseMviFragment<STATE, EVENT, ViewModel : BaseViewModel> : Fragment() {

    abstract val viewModel: ViewModel

    abstract fun renderState(viewState: STATE)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Captures the value present before observing. LiveData hands that same object to a new
        // observer, and the identity check skips it, so a state set while the view was gone is not
        // rendered again when the view is recreated.
        val stale = viewModel.viewState.value
        // Observation is tied to viewLifecycleOwner, so it stops in onDestroyView and a new
        // observer is added on each new view. Because the comparison is by identity, a new state
        // equal to the stale one is still rendered. The unchecked cast assumes viewState holds
        // STATE; a mismatch throws ClassCastException here.
        viewModel.viewState.observe(viewLifecycleOwner) { state ->
            @Suppress("UNCHECKED_CAST")
            if (state !== stale) renderState(state as STATE)
        }
    }
}
