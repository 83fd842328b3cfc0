/*
 * Runs a channel's chat screen: a paged message list, a reply-thread view, and a composer with
 * mentions, link previews, file and voice attachments, emoji reactions and audio playback.
 * Requests go to the shared CommunityDrawerViewModel through dispatch. The answers come back
 * through renderState, which sends pinned, suggestion, link-preview, channel, message and reply
 * states to the handlers below. Live changes arrive as EventBus events from the socket layer and
 * are applied to the two MessageAdapters by looking messages up by uuid. Both lists use a reversed
 * layout, so index 0 is the newest row at the bottom of the screen and the last index is the
 * oldest row at the top.
 */
package community.ui

import adapter.MessageAdapter
import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageView
import com.canhub.cropper.options
import com.community.activities.MessageActivity
import com.community.activities.PinnedMessagesActivity
import com.community.retrofit.ApiInterface
import com.community.utils.FlowLayout
import com.community.utils.WrapContentLinearLayoutManager
import com.google.android.material.card.MaterialCardView
import com.galridex.reader.community.Assets
import com.galridex.reader.community.BlockUnBlockUser
import com.galridex.reader.community.BlockedUser
import com.galridex.reader.community.ChannelModel
import com.galridex.reader.community.Entity
import com.galridex.reader.community.FileUploadResponse
import com.galridex.reader.community.Link
import com.galridex.reader.community.LinkPreview
import com.galridex.reader.community.MessageDeleted
import com.galridex.reader.community.MessageModel
import com.galridex.reader.community.PinMessageModel
import com.galridex.reader.community.PinnedMessageModel
import com.galridex.reader.community.Reaction
import com.galridex.reader.community.ReplyToggled
import com.galridex.reader.community.RequestLinkPreview
import com.galridex.reader.community.UnPinMessageModel
import com.vanniktech.emoji.EmojiImageView
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.EmojiPopup
import com.vanniktech.emoji.emoji.Emoji
import com.vanniktech.emoji.listeners.OnEmojiClickListener
import com.galridex.reader.R
import databinding.FragmentMessageBinding
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import community.blocked.MediaItem as Attachment
import community.blocked.BlockedUserList
import community.blocked.UploadStatus
import com.community.mvi.BaseMviFragment
import com.community.mvi.ChannelState
import com.community.mvi.CommunityDrawerEvent
import com.community.mvi.CommunityDrawerState
import com.community.mvi.CommunityDrawerViewModel
import com.community.mvi.LinkPreviewState
import base.tag
import com.community.mvi.MessagesState
import com.community.mvi.PinnedState
import com.community.mvi.RepliesState
import com.community.mvi.SuggestionsState
import network.MessageRepository
import net.brimeza.RetrofitProvider
import app.status.ChannelRepository
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import socket.SocketEvent
import unnamed.SocketManager
import app.community.adapters.AttachmentAdapter
import app.community.media.AppConfig
import utils.AppPrefs
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.dpToPx
import com.galridex.reader.utility.formatSecondsToClock
import com.galridex.reader.utility.hideKeyboard
import com.galridex.reader.utility.hideKeyboardForView
import com.galridex.reader.utility.openAppSettings
import com.galridex.reader.utility.showLongToast
import com.galridex.reader.utility.showShortToast
import com.vanniktech.emoji.google.GoogleEmojiProvider
import com.vdurmont.emoji.EmojiParser
import fragment.permissions.askPermissions
import kotlinx.coroutines.Dispatchers
import permission.PermissionResponse
import time.DateTimeParser
import app.community.media.AttachmentHelper
import app.community.media.ProgressRequestBody
import app.community.media.ChannelStore
import app.community.media.Analytics2
import app.community.media.FilePathResolver
import app.community.media.MediaPicker
import utils.OverlayMode
import app.community.media.MediaPermissions
import app.community.media.RecordUtils
import app.community.media.SharedViewModelStore
import com.galridex.reader.utility.ProgressDialogHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.UUID

class MessageFragment :
    BaseMviFragment<CommunityDrawerState, CommunityDrawerEvent, CommunityDrawerViewModel>() {

    /**
     * Assigned in onCreateView. Every view access below goes through it, so any method that
     * touches it must run only after the view exists.
     */
    lateinit var binding: FragmentMessageBinding
    val TAG = "MessageFragment"
    /**
     * Set when the emoji popup is opened to add a reaction. While it is set, a tap on the text
     * field toggles the popup again.
     */
    var isEmojiSheetOpen = false

    /**
     * Built in setupEmojiPopup from onViewCreated. openEmojiPicker and onEditTextClick toggle it,
     * so neither may run before the view has been created.
     */
    lateinit var emojiPopup: EmojiPopup

    /**
     * Created on first access. createViewModel takes it from the store returned by
     * SharedViewModelStore.getInstance() rather than from this fragment's own store, so its
     * lifetime follows that store.
     */
    override val viewModel: CommunityDrawerViewModel by lazy {
        createViewModel()
    }
    /**
     * Read from the CHANNEL argument in onViewCreated and replaced by each successful channel
     * state. Most requests, and the socket message filter, use its uuid.
     */
    var channel: ChannelModel? = null
        private set
    var entity: Entity? = null
        private set
    /**
     * Main list adapter, recreated by setupMessagesList. Its messages list mixes real messages
     * with loader rows, date separators and the notification nudge, so lookups go by uuid and "is
     * it empty" checks filter out isLoading and isSystemMessage rows.
     */
    var messageAdapter: MessageAdapter? = null
        private set
    /**
     * Only set between openReplies and closeReplies. It is null outside reply mode, which is why
     * reply-side handlers check isReplyMode and use safe calls.
     */
    private var replyAdapter: MessageAdapter? = null

    /**
     * Shows the thread's root message above the replies. updateReaction re-renders the reaction
     * row held in its binding.
     */
    private var parentMessageFragment: MessageItemFragment? = null
    /**
     * Created in showMentions once the channel is known. sendMessage takes the outgoing text and
     * the mentioned members from it.
     */
    var mentionsFragment: MentionsFragment? = null
        private set
    /**
     * The message the emoji popup reacts to. openEmojiPicker sets it, and the popup's click
     * listener reads it.
     */
    var emojiTargetMessage: MessageModel? = null
        private set

    /**
     * Registered in onCreate. openDocuments dereferences it with !!, so document picking must not
     * start before onCreate has run.
     */
    private var documentLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Assets returned by finished uploads, each tagged with the local path it came from.
     * sendMessage sends them, and resetComposer clears them.
     */
    var uploadedAssets: ArrayList<Assets> = ArrayList()
        private set
    /**
     * Holds the composer's attachment rows with their upload status and progress, keyed by path.
     * sendMessage refuses to send while any row is still STARTED.
     */
    var uploadAdapter: AttachmentAdapter? = null
        private set
    val reactionsMap: HashMap<Int, (Int) -> Unit> = HashMap()
    /**
     * Temp file path of the current voice recording. It is set when recording starts and uploaded
     * when recording stops.
     */
    private var photoPath: String? = null
    /**
     * Runs while recording. startRefreshTimer cancels any earlier timer first, so at most one is
     * held here.
     */
    private var refreshTimer: CountDownTimer? = null
    /**
     * Ticks once a second during playback to move the seek bar and the time label.
     */
    private var audioTimer: CountDownTimer? = null
    /**
     * Message passed in as the MESSAGE argument. With a uuid and no root uuid, it is shown first
     * and the list pages outward from it. With a root uuid, its thread is opened once the first
     * page arrives. It is set to null after use.
     */
    private var pendingMessage: MessageModel? = null
    /**
     * Selects the branch in toggleRecording: false starts a recording and true stops it.
     * onRecordClick and onStopRecordClick set it just before calling.
     */
    private var isVideoAttach: Boolean = false
    private var selectedItems: ArrayList<Any> = ArrayList()
    private var currentMessages: ArrayList<MessageModel> = ArrayList()
    /**
     * True while the list is being rebuilt around a message chosen on the pinned screen. Message
     * pages then go into pinnedMessages instead of the adapter, and onResume skips its sync.
     */
    private var isPinnedPaging: Boolean = false
    private var attachmentSheet: AttachmentChooserDialog? = null
    private var blockedUserList: BlockedUserList? = null
    /**
     * Differs from -1, which indexOfMessage returns for a uuid not in the list. This lets the
     * banner click tell "not evaluated" (-2) apart from "not loaded" (-1).
     */
    private val unreadIndexDefault = -2
    private var unreadMessageId: String? = null
    /**
     * Set by loadPreviousPage and cleared when the page arrives. It both marks an older-page
     * request as in flight and tells fetchMessages which direction to request. It starts true, so
     * the first fetchMessages call asks for the latest page with an empty cursor.
     */
    private var hasPreviousPage: Boolean = true
    /**
     * The same role for newer pages, set by loadNextPage. fetchMessages checks hasPreviousPage
     * first, so when both are set only the older page is requested.
     */
    private var hasNextPage: Boolean = false
    /**
     * Set when an older page comes back empty, meaning the oldest message is already loaded. It
     * blocks further loadPreviousPage calls until reloadLatestMessages clears it.
     */
    private var isTopLoading: Boolean = false
    /**
     * True while the loaded window reaches the newest message. Incoming socket messages are only
     * inserted while it holds. Jumping to a pinned or pending message clears it, so scrolling down
     * pages forward.
     */
    private var isAtBottom: Boolean = true
    /**
     * Set by openFromNotification. The next replies result then builds the thread view itself, and
     * openReplies skips its own fetch because one is already under way.
     */
    private var isOpenedFromNotification: Boolean = false
    /**
     * When true, outgoing replies go to replyTo's channel, and incoming socket messages skip the
     * uuid and channel filter.
     */
    private var isDirectReply: Boolean = false
    /**
     * Counts the three results that fetchMessagesAround waits for: two message pages, counted in
     * renderState, and the single pinned message, counted in loadPinnedMessage.
     */
    private var pinnedPageCount = 0
    /**
     * Reply to scroll to once a replies page containing it arrives. It is reset to empty by the
     * first non-empty replies page handled while it is set.
     */
    private var pendingScrollUuid: String? = ""
    /**
     * Makes handleNotificationExtras run only once, on the first successful message page.
     */
    private var argsHandled = false
    /**
     * Uuid returned by the pinned screen. It stays "-1" when the result carries none.
     */
    private var pinnedMessageId = ""
    private var isFirstSuggestion = true

    /**
     * Preview data sent with the next message. It is cleared whenever the shown preview stops
     * matching the composer text. ensureLinkPreview fills in a bare URL entry when nothing was
     * fetched.
     */
    private var linkPreviews: ArrayList<Link>? = null

    private var isRequestPending: Boolean = false

    /**
     * Set when the loaded replies reach the root's replyCount or a page comes back empty. It stops
     * "View older replies" from fetching any more.
     */
    private var isRepliesFullyLoaded: Boolean = false

    /**
     * True while the thread view is open. It changes how updateInputState, updateEmptyState and
     * the socket handlers behave.
     */
    var isReplyMode: Boolean = false
        private set
    var replyTo: MessageModel? = null
        private set
    /**
     * Thread size shown in the header. It is taken from the root message of each replies page and
     * adjusted by socket adds and deletes.
     */
    private var replyCount: Int = 0

    /**
     * Collects pages and the single pinned message during pinned paging until all three results
     * are in.
     */
    private var pinnedMessages: MutableList<MessageModel> = ArrayList()

    private var mediaPlayer: MediaPlayer? = null
    private var isPlaybackPaused = false
    /**
     * Position of the item whose audio is playing, or -1. playAudio uses it as an index into
     * uploadAdapter's items when resetting the previous item's duration label.
     */
    private var playingIndex = -1
    /**
     * Views of the item started last, kept so the next playAudio call can reset its seek bar, icon
     * and label.
     */
    private var audioSeekBar: AppCompatSeekBar? = null
    private var audioDurationView: AppCompatTextView? = null
    private var audioPlayPauseButton: AppCompatImageButton? = null

    /**
     * False when the open thread's root does not allow replies. updateInputState then shows the
     * replies-disabled label instead of the input.
     */
    private var canReply = true

    /**
     * Follows CONNECTED and DISCONNECTED events. sendMessage refuses to send while it is false.
     */
    private var isSocketConnected = true

    private var socketConnectedOnce = false

    /**
     * Set on the first DISCONNECTED event so that repeated disconnects show the toast only once.
     * It is cleared on CONNECTED.
     */
    private var isReconnecting = false

    /**
     * Starts true, so scrollToUnread does nothing until a banner click that could not reach the
     * unread row clears it.
     */
    private var isUnreadScrolled = true

    /**
     * Lets setupUnreadBanner evaluate the unread position only once. Later calls hide the pill.
     */
    private var isUnreadPending = true

    /**
     * Connection toasts are only shown while the screen is resumed.
     */
    private var isScreenResumed = false

    /**
     * Registered in a property initializer, which runs at construction, before the fragment is
     * created, as result registration requires.
     */
    private val cropLauncher =
        registerForActivityResult(CropImageContract()) { result -> onCropResult(result) }

    /**
     * Receives the audio file chosen in openAudioPicker.
     */
    private var audioPickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onAudioPicked(result)
        }

    /**
     * Receives the pinned screen's result. onPinnedResult scrolls to, or pages in, the chosen
     * message.
     */
    private val pinnedLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPinnedResult(result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // a fragment registers for activity results before it is created, not once its view is
        setResultLauncherForDocs()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_message, container, false)
        super.onCreateView(inflater, container, savedInstanceState)
        return binding.root
    }

    /**
     * Gives code that holds this fragment access to the same view model instance.
     */
    fun provideViewModel(): CommunityDrawerViewModel {
        return viewModel
    }

    /**
     * Each non-null part of the state is handled on its own, so one call can update pinned,
     * suggestion, link-preview, channel, message and reply views together. A null part leaves its
     * area as it is.
     */
    override fun renderState(viewState: CommunityDrawerState) {
        viewState.pinned?.let { pinnedState ->
            when (pinnedState) {
                is PinnedState.Success -> {
                    // Pinned messages are handed back to the view model rather than drawn here.
                    // The banner follows viewModel.pinnedCount, which is collected in
                    // onViewCreated.
                    viewModel.setPinnedMessages(pinnedState.data.messages)
                }

                is PinnedState.Error -> {
                    Log.e(
                        "PinnedMessages",
                        "Error fetching pinned messages: ${pinnedState.error.message}"
                    )
                    Toast.makeText(
                        requireContext(),
                        "Failed to load pinned messages",
                        Toast.LENGTH_SHORT
                    ).show()
                    ProgressDialogHelper.dismiss()
                }

                PinnedState.Loading -> {
                    Log.d("PinnedMessages", "Loading pinned messages...")
                }
            }
        }

        viewState.suggestions?.let { suggestionsState ->
            when (suggestionsState) {
                is SuggestionsState.Success -> {
                    // Only the first suggestion is shown inline. The more button passes the whole
                    // list on to the sheet.
                    if (!suggestionsState.data?.suggestions.isNullOrEmpty()) {
                        isFirstSuggestion = false
                        binding.layoutSuggestion.visibility = View.VISIBLE
                        binding.txtSuggestion.text =
                            suggestionsState.data?.suggestions?.get(0)

                        binding.txtSuggestion.setOnClickListener {
                            onSuggestionClick(it)
                        }

                        binding.btnMoreSuggestions.setOnClickListener {
                            onMoreSuggestionsClick(suggestionsState, it)
                        }
                    }
                    onPageLoaded()
                }

                is SuggestionsState.Error -> {}
                is SuggestionsState.Loading -> {}
            }
        }

        viewState.linkPreview?.let { linkPreviewState ->
            when (linkPreviewState) {
                is LinkPreviewState.Success -> {
                    val links = linkPreviewState.links
                    // The card is shown only if the first link is valid and still matches the
                    // composer. The text must still hold a URL, the first URL must equal the
                    // preview's URL, and the preview needs a title and at least one image. For
                    // example, if the user replaces one URL with another before the response
                    // arrives, the URLs differ and the card is hidden.
                    if (!links.isNullOrEmpty() && links[0]?.isValid == true) {
                        val urls = ChannelStore.extractUrls(binding.edtChat.text.toString())

                        if (urls.isNullOrEmpty()) {
                            binding.cardLinkPreview.visibility = View.GONE
                            linkPreviews = null
                            return@let
                        }

                        val url = links[0]?.url
                        // A preview without a url passes this check.
                        if (url != null && url != urls[0]) {
                            binding.cardLinkPreview.visibility = View.GONE
                            linkPreviews = null
                            return@let
                        }

                        val title = links[0]?.title
                        if (title.isNullOrEmpty()) {
                            binding.cardLinkPreview.visibility = View.GONE
                            linkPreviews = null
                            return@let
                        }

                        val images = links[0]?.images
                        if (images.isNullOrEmpty()) {
                            binding.cardLinkPreview.visibility = View.GONE
                            linkPreviews = null
                            return@let
                        }

                        // Stored so that sendMessage attaches this preview to the outgoing
                        // message.
                        linkPreviews = links
                        val linkPreview = links[0]

                        binding.cardLinkPreview.visibility = View.VISIBLE

                        if (!linkPreview.images.isNullOrEmpty()) {
                            MediaPicker.loadRoundedImage(
                                binding.ivLinkImage,
                                linkPreview.images?.get(0)
                            )
                        }

                        if (!linkPreview.icons.isNullOrEmpty()) {
                            MediaPicker.loadRoundedImage(
                                binding.ivLinkIcon,
                                linkPreview.icons?.get(0)
                            )
                        }
                        binding.txtLinkSite.text = linkPreview.siteName
                        binding.txtLinkTitle.text = linkPreview.title
                        binding.txtLinkDescription.text = linkPreview.description
                        // The description line takes space only when there is text to show.
                        binding.txtLinkDescription.visibility =
                            if (!linkPreview.description.isNullOrEmpty()) View.VISIBLE else View.GONE
                        binding.cardLinkPreview.setOnClickListener {
                            onLinkPreviewClick(linkPreview, it)
                        }
                    } else {
                        linkPreviews = null
                        binding.cardLinkPreview.visibility = View.GONE
                    }
                }

                is LinkPreviewState.Error -> {
                    binding.cardLinkPreview.visibility = View.GONE
                    linkPreviews = null
                }

                is LinkPreviewState.Loading -> {
                }
            }
        }

        viewState.channel?.let { channelState ->
            when (channelState) {
                is ChannelState.Success -> {
                    // Each channel state replaces channel, including those that follow
                    // syncChannel.
                    ProgressDialogHelper.dismiss()
                    channel = channelState.channel

                    // Setup runs only while the list holds no real message (loaders and system
                    // rows are ignored). Later channel states only refresh channel, without
                    // rebuilding the list or refetching.
                    if (messageAdapter?.messages?.filter { !it.isLoading }?.filter { !it.isSystemMessage }
                            .isNullOrEmpty()
                    ) {
                        showMentions()
                        setupMessagesList()
                        updateInputState()
                        // A pending message with a uuid and no root uuid is shown directly, and
                        // older pages load from it. In every other case the latest page is
                        // fetched, and onMessagesLoaded opens the pending message's thread if it
                        // has a root.
                        val pending = pendingMessage
                        if (pending != null) {
                            if (!pending.uuid.isNullOrEmpty()) {
                                if (pendingMessage?.rootMessageUuid.isNullOrEmpty()) {
                                    showPendingMessage()
                                } else {
                                    fetchMessages()
                                }
                            } else {
                                fetchMessages()
                            }
                        } else {
                            fetchMessages()
                        }
                        fetchSuggestions()
                        // markUnreadMessage reads the unread uuid from channel again and marks the
                        // row in the adapter.
                        unreadMessageId = channelState.channel?.unreadMessage?.uuid
                        markUnreadMessage()
                    }
                }

                is ChannelState.Error -> {
                    ProgressDialogHelper.dismiss()
                    binding.layoutShimmer.root.visibility = View.GONE
                }

                is ChannelState.Loading -> {
                }
            }
        }

        viewState.messages?.let { messageState ->
            when (messageState) {
                is MessagesState.Success -> {
                    ProgressDialogHelper.dismiss()
                    binding.progressMessages.visibility = View.GONE
                    // Loader rows are dropped before the page is merged, so no stale spinner stays
                    // at either end.
                    messageAdapter?.removeLoaders()
                    // During pinned paging each page counts toward the join checked in
                    // onMessagesLoaded, so the count is raised before that method runs.
                    if (isPinnedPaging) {
                        pinnedPageCount++
                    }
                    if (!messageState.data?.messages.isNullOrEmpty()) {
                        onMessagesLoaded(messageState)
                    } else {
                        // An empty page ends paging in its direction. An empty older page means
                        // the oldest message is loaded, so isTopLoading blocks further top
                        // requests and a loader row is added at the top. An empty newer page means
                        // the newest message is present, so isAtBottom becomes true.
                        if (hasPreviousPage) {
                            isTopLoading = true
                            addLoadingItem()
                        }
                        if (hasNextPage) {
                            isAtBottom = true
                        }
                        // Both in-flight flags are cleared, so the next edge scroll can request
                        // again.
                        hasNextPage = false
                        hasPreviousPage = false
                    }
                    updateEmptyState()

                    // Notification extras are handled only after the first page, so the main list
                    // exists beneath the thread view.
                    if (!argsHandled) {
                        handleNotificationExtras()
                    }

                    // Needs messageAdapter to be set; setupMessagesList runs in onViewCreated
                    // before any message state.
                    currentMessages = messageAdapter?.messages!!
                    setupUnreadBanner(channel)
                }

                is MessagesState.Error -> {
                    ProgressDialogHelper.dismiss()
                }

                is MessagesState.Loading -> {
                }
            }
        }

        viewState.replies?.let { repliesState ->
            when (repliesState) {
                is RepliesState.Success -> {
                    // For a thread opened from a notification, the thread view is built only here,
                    // once the root is known from this response. openReplies skips its own fetch
                    // because the flag is still true at that point.
                    if (isOpenedFromNotification) {
                        openReplies(repliesState.data?.rootMessage, "notification")
                        isOpenedFromNotification = false
                    }

                    onRepliesLoaded(repliesState)
                }

                is RepliesState.Error -> {
                    ProgressDialogHelper.dismiss()
                }

                is RepliesState.Loading -> {
                }
            }
        }
    }

    /**
     * Only a successful crop continues to the upload; failures are just logged.
     */
    private fun onCropResult(result: CropImageView.CropResult) {
        if (result.isSuccessful) {
            handleCroppedImage(result)
        } else {
            Log.d(TAG, "Crop Error: ${result.error}")
        }
    }

    /**
     * Applies one incoming socket message to a list: either the main list or the overlay's list,
     * depending on the arguments.
     */
    private fun addIncomingMessage(
        message: MessageModel,
        recyclerView: RecyclerView,
        adapter: MessageAdapter?
    ) {
        if (adapter != null) {
            // A reply to a loaded message only updates that message's reply info and is not added
            // to the list itself.
            val index = adapter.messages.indexOfFirst {
                it.uuid != null && it.uuid == message.rootMessageUuid
            }
            if (index >= 0) {
                adapter.updateReplyInfo(index, message.member)
                return
            }
            // While the list is detached from the newest messages the message is not inserted. The
            // scroll-down button appears instead, and reloadLatestMessages brings the message in.
            if (!isAtBottom) {
                binding.btnScrollDown.visibility = View.VISIBLE
                return
            }
            // A date separator is added first when the message's day differs from the newest
            // loaded row's day.
            addDateHeaderIfNeeded(message)
            adapter.addMessage(message)
            // The first real message switches the screen from the empty state to the list.
            if (adapter.messages.count { !it.isLoading } == 1) {
                updateEmptyState()
            }
            val userId = message.member?.userId
            // The sender's own message scrolls the list to row 0, the newest row at the bottom.
            if (userId != null && userId == AppConfig.getRoleName()) {
                recyclerView.scrollToPosition(0)
            }
        }
    }

    /**
     * Releases the player and resets the row to its idle look, with the label showing the file's
     * full duration again.
     */
    private fun onAudioCompleted(audioPath: String, ibPlayPause: AppCompatImageButton) {
        Log.d(TAG, "completed: ")
        releaseMediaPlayer()
        audioSeekBar?.progress = 0
        audioDurationView?.text = formatSecondsToClock(
            ChannelStore.getMediaDuration(requireActivity() as AppCompatActivity, audioPath).toInt()
        ).toString()
        ibPlayPause.setImageResource(R.drawable.ic_n_play)
    }

    /**
     * Uploads one local file as a multipart request. A null or empty path sends nothing. Progress
     * and the final status reach uploadAdapter by path, so the path ties together the attachment
     * row, the request and the resulting asset.
     */
    private fun uploadMedia(path: String?) {
        Log.d(TAG, "filePath: $path")
        val parts = ArrayList<MultipartBody.Part>()
        if (path != null && !TextUtils.isEmpty(path)) {
            val file = File(path)
            // The MIME type comes from the extension alone: image/ or audio/ followed by the
            // extension for those kinds, and application/ followed by the extension for everything
            // else, videos included.
            val mimeType = if (AttachmentHelper.isImageFile(path)) {
                "image/" + AttachmentHelper.getExtension(path)
            } else if (AttachmentHelper.isAudioFile(path)) {
                "audio/" + AttachmentHelper.getExtension(path)
            } else {
                "application/" + AttachmentHelper.getExtension(path)
            }
            // Each progress step goes to onUploadProgress, which moves the matching attachment
            // row's progress.
            val body = ProgressRequestBody(file, mimeType) { progress ->
                onUploadProgress(path, progress)
            }
            parts.add(
                MultipartBody.Part.createFormData("files", ChannelStore.extractFileName(path), body)
            )
            // A video also sends a locally generated thumbnail as a second "files" part, which
            // reuses the video's MIME type.
            if (AttachmentHelper.isVideoFile(AttachmentHelper.getExtension(path))) {
                val thumbnailPath = ChannelStore.generateThumbnail(
                    requireActivity() as AppCompatActivity,
                    path
                )
                Log.d(TAG, "updateMessageMedia: $thumbnailPath")
                val thumbnailBody = File(thumbnailPath).asRequestBody(mimeType.toMediaTypeOrNull())
                parts.add(
                    MultipartBody.Part.createFormData(
                        "files",
                        ChannelStore.extractFileName(thumbnailPath),
                        thumbnailBody
                    )
                )
            }
        }
        if (parts.isNotEmpty()) {
            RetrofitProvider.getRetrofit().create(ApiInterface::class.java)
                .updateMessageMedia(parts)
                .enqueue(object : Callback<FileUploadResponse> {
                    // Tagging the asset with its local path links it back to the attachment row it
                    // came from.
                    private fun addAsset(assets: Assets) {
                        assets.localPath = path
                        uploadedAssets.add(assets)
                    }

                    // A failed request removes the attachment row, so it is not sent and does not
                    // keep blocking the send button.
                    override fun onFailure(call: Call<FileUploadResponse>, t: Throwable) {
                        Log.d(TAG, "onFailure: ${t.message}")
                        if (path != null) {
                            uploadAdapter?.removeAttachment(path)
                        }
                    }

                    override fun onResponse(
                        call: Call<FileUploadResponse>,
                        response: Response<FileUploadResponse>
                    ) {
                        Log.d(TAG, "onResponse: $uploadedAssets")
                        ProgressDialogHelper.dismiss()
                        // An empty asset list, or an error response, drops the attachment as a
                        // failed upload does.
                        if (!response.body()?.assets.isNullOrEmpty()) {
                            val firstAsset = response.body()?.assets?.get(0)
                            if (firstAsset != null) {
                                Log.d(tag(), "onResponse: Asset adding:")
                                val assetsList = response.body()?.assets
                                // For a video the answer is expected to hold at least two assets.
                                // The image asset's url becomes the video asset's thumbnail, and
                                // the duration is measured locally. Without an image asset, or for
                                // a non-video file, the first asset is kept.
                                if (AttachmentHelper.isVideoFile(path) && assetsList != null && assetsList.size >= 2) {
                                    val image = assetsList.firstOrNull { it.type == "image" }
                                    if (image != null) {
                                        val video = assetsList.firstOrNull { it.type == "video" }
                                        video?.thumbnail = image.url
                                        video?.duration = ChannelStore.getMediaDuration(
                                            AppConfig.getApplication()!!,
                                            path
                                        )
                                        video?.let { addAsset(it) }
                                    } else {
                                        addAsset(assetsList[0])
                                    }
                                } else {
                                    addAsset(assetsList!![0])
                                }
                                Log.d(TAG, "Asset size: ${uploadedAssets.size}")
                                // Once the row is FINISHED, sendMessage no longer blocks on it,
                                // and updateSendButton shows the send button.
                                uploadAdapter?.updateUploadStatus(path, UploadStatus.FINISHED)
                                updateSendButton()
                            }
                        } else if (path != null) {
                            uploadAdapter?.removeAttachment(path)
                        }
                        // Logged for every response, including empty and error bodies. path is
                        // non-null here because parts, and with them the request, exist only for a
                        // non-empty path.
                        Analytics2.logFileUpload(
                            channel,
                            replyTo?.uuid,
                            File(path!!).length(),
                            AttachmentHelper.typeKeyOf(path)
                        )
                    }
                })
        }
    }

    /**
     * The input shows when members may message (a missing setting counts as allowed) or a thread
     * is open, and replies are allowed. For example, a channel with allowMemberMessages false
     * shows the admin-only label outside a thread. Inside a thread whose root disallows replies,
     * the replies-disabled label shows.
     */
    private fun updateInputState() {
        val membersCanMessage = channel?.allowMemberMessages
        if ((membersCanMessage == null || membersCanMessage || isReplyMode) && canReply) {
            binding.layoutInput.visibility = View.VISIBLE
            binding.layoutInputDisabled.visibility = View.GONE
            return
        }
        binding.layoutInput.visibility = View.GONE
        binding.layoutInputDisabled.visibility = View.VISIBLE
        if (canReply) {
            binding.txtInputDisabled.text = resources.getString(R.string.admin_only_message_label)
        } else {
            binding.txtInputDisabled.text = resources.getString(R.string.replies_disabled)
        }
    }

    /**
     * The lifecycle check runs when the delay is posted, not when it fires.
     */
    private fun scheduleNotificationNudge() {
        if (isAdded && !requireActivity().isFinishing) {
            Handler(Looper.getMainLooper()).postDelayed({
                addNotificationNudge()
            }, 500L)
        }
    }

    private fun onUploadProgress(path: String, progress: Int) {
        Log.d(TAG, "onUploadProgress: $progress")
        uploadAdapter?.updateProgressForPath(path, progress)
    }

    /**
     * Asks both the repository and the view model to sync this channel; the resulting channel
     * state refreshes channel in renderState.
     */
    private fun syncChannel() {
        MessageRepository.syncChannel(entity?.uuid, channel?.uuid)
        viewModel.dispatch(
            CommunityDrawerEvent.SyncChannel(
                entity?.uuid,
                channel?.uuid
            )
        )
    }

    /**
     * Adds the notification-permission nudge row at most once per day, on API 33 and above, while
     * POST_NOTIFICATIONS is not granted.
     */
    private fun addNotificationNudge() {
        val today = SimpleDateFormat("yyyy.MM.dd").format(Date())
        if (Build.VERSION.SDK_INT >= 33 &&
            !ChannelStore.hasPermission(activity, "android.permission.POST_NOTIFICATIONS")
        ) {
            // The stored value is the last day the nudge was added. The default only has to differ
            // from any real date, so the first check passes.
            if (today != AppPrefs.getString(activity, AppPrefs.nudgeDateKey, "null")) {
                messageAdapter?.addMessage(
                    MessageModel(isNotificationNudge = true)
                )
                AppPrefs.putString(requireContext(), AppPrefs.nudgeDateKey, today.toString())
                binding.rvMessages.scrollToPosition(0)
            }
        }
    }

    /**
     * Uses the application-wide AndroidViewModelFactory, so the view model gets the application
     * rather than this fragment's context.
     */
    private fun createViewModel(): CommunityDrawerViewModel {
        val application = AppConfig.getApplication()!!
        return ViewModelProvider(
            SharedViewModelStore.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ).get(CommunityDrawerViewModel::class.java)
    }

    /**
     * Handles the logic for showing or hiding the unread messages banner.
     */
    private fun setupUnreadBanner(channelModel: ChannelModel?) {
        var unreadIndex = unreadIndexDefault
        if (unreadMessageId != null) {
            if (messageAdapter?.messages != null && isUnreadPending) {
                unreadIndex = indexOfMessage(unreadMessageId!!, messageAdapter?.messages!!)
                // The index counts the rows in front of the unread row, separators included. Index
                // 9 shows "9 unread", anything above 9 shows the nine-plus label, 0 to 8 hide the
                // pill, and -1 (unread message not loaded) also shows nine-plus.
                if (unreadIndex > 8) {
                    if (unreadIndex <= 9) {
                        binding.layoutUnreadPill.visibility = View.VISIBLE
                        binding.txtUnreadCount.text = "$unreadIndex unread"
                    } else {
                        binding.layoutUnreadPill.visibility = View.VISIBLE
                        binding.txtUnreadCount.text = getString(R.string.nine_plus_unread_pill)
                    }
                } else if (unreadIndex == -1) {
                    binding.layoutUnreadPill.visibility = View.VISIBLE
                    binding.txtUnreadCount.text = getString(R.string.nine_plus_unread_pill)
                } else {
                    binding.layoutUnreadPill.visibility = View.GONE
                }
                // Later calls fall into the else branch below and hide the pill.
                isUnreadPending = false
            } else {
                binding.layoutUnreadPill.visibility = View.GONE
            }
        } else {
            binding.layoutUnreadPill.visibility = View.GONE
        }
        // The listener captures the index computed in this call. When nothing was evaluated it is
        // -2, and a click scrolls to the oldest loaded row.
        binding.layoutUnreadPill.setOnClickListener { v ->
            onUnreadBannerClick(unreadIndex, v)
        }
        binding.ivCloseUnread.setOnClickListener { v -> onBannerDismiss(v) }
    }

    /**
     * Fetches the chosen pinned message on its own, marks it pinned, and counts it toward the
     * three-result join. It does the swap itself if it arrives last.
     */
    private fun loadPinnedMessage(uuid: String) {
        ChannelRepository.getMessageById(uuid, object : ChannelRepository.MessageListener {
            override fun onMessage(messageModel: MessageModel) {
                messageModel.pinnedInfo = PinnedMessageModel()
                pinnedMessages.add(messageModel)
                pinnedPageCount += 1
                // Whichever of the three results arrives last does the swap. The collected rows
                // are sorted by date, replace the whole list, and the list scrolls to the chosen
                // message.
                if (pinnedPageCount == 3) {
                    isPinnedPaging = false
                    val sorted = sortPinnedMessages(pinnedMessages)
                    pinnedMessages = ArrayList()
                    messageAdapter?.messages?.clear()
                    messageAdapter?.messages?.clear()
                    messageAdapter?.messages?.addAll(sorted)
                    messageAdapter?.notifyDataSetChanged()
                    val index = indexOfMessage(uuid, messageAdapter?.messages!!)
                    binding.rvMessages.scrollToPosition(index)
                    pinnedPageCount = 0
                }
            }
        })
    }

    /**
     * Scrolls to the unread row when it lies strictly between the first and last rows. Otherwise
     * it scrolls to the oldest loaded row and clears isUnreadScrolled, so scrollToUnread tries
     * again after the next page. Example: with 40 rows and the unread row at 25, the list goes to
     * 25. With -1 it goes to 39, where the top edge lets the scroll listener request the previous
     * page.
     */
    private fun onUnreadBannerClick(unreadIndex: Int, view: View) {
        binding.layoutUnreadPill.visibility = View.GONE
        if (unreadMessageId != null) {
            if (unreadIndex > 0 && unreadIndex < messageAdapter?.messages?.size!! - 1) {
                binding.rvMessages.smoothScrollToPosition(unreadIndex)
                isUnreadScrolled = true
                return
            }
        }
        binding.rvMessages.smoothScrollToPosition(messageAdapter?.messages?.size!! - 1)
        isUnreadScrolled = false
    }

    /**
     * Requests one page of replies for message. The progress dialog is shown only for the first
     * page; later pages use the header link.
     */
    private fun fetchReplies(message: MessageModel?, atFirst: Long? = 100L) {
        if (replyAdapter?.messages.isNullOrEmpty()) {
            ProgressDialogHelper.showProgress(requireActivity())
        }
        viewModel.dispatch(
            CommunityDrawerEvent.FetchReplies(
                entity?.uuid,
                channel?.uuid,
                message?.uuid,
                if (!replyAdapter?.messages.isNullOrEmpty()) {
                    // The last row of the reversed reply list is the oldest reply, so its
                    // createdAt pages further back. The first request uses the current time
                    // instead.
                    replyAdapter?.messages?.get(replyAdapter?.messages!!.size - 1)?.createdAt
                } else {
                    DateTimeParser.now().toString()
                },
                atFirst
            )
        )
    }

    /**
     * Removes only the first loader row found.
     */
    private fun removeLoadingItem() {
        val index = messageAdapter?.messages?.indexOfFirst { it.isLoading }
        if (index != null && index >= 0) {
            messageAdapter?.messages?.removeAt(index)
            messageAdapter?.let { adapter ->
                adapter.notifyItemRemoved(adapter.messages.size)
            }
        }
    }

    private fun onBannerDismiss(view: View) {
        binding.layoutUnreadPill.visibility = View.GONE
    }

    private fun fetchSuggestions() {
        viewModel.dispatch(
            CommunityDrawerEvent.FetchSuggestions(channel?.name, channel?.description, channel?.uuid)
        )
    }

    private fun onSuggestionClick(view: View) {
        binding.edtChat.setText(binding.txtSuggestion.text)
        binding.layoutSuggestion.visibility = View.GONE
    }

    /**
     * Sends one page request whose direction follows the in-flight flags; with neither flag set it
     * sends nothing. Loader and system rows are ignored when picking the cursor: the oldest real
     * row for an older page, the newest for a newer page, and an empty cursor when nothing is
     * loaded.
     */
    private fun fetchMessages() {
        Log.d(TAG, "fetchMessages: ${DateTimeParser.now()}")
        removeLoadingItem()
        val messages = messageAdapter?.messages?.filter { !it.isLoading }?.filter { !it.isSystemMessage }

        if (hasPreviousPage) {
            viewModel.dispatch(
                CommunityDrawerEvent.FetchMessages(
                    entity?.uuid,
                    channel?.uuid,
                    if (messages.isNullOrEmpty()) "" else messages[messages.size - 1].createdAt,
                    "previous"
                )
            )
        } else if (hasNextPage) {
            viewModel.dispatch(
                CommunityDrawerEvent.FetchMessages(
                    entity?.uuid,
                    channel?.uuid,
                    if (messages.isNullOrEmpty()) "" else messages[0].createdAt,
                    "next"
                )
            )
        }
    }

    private fun onMoreSuggestionsClick(state: SuggestionsState.Success, view: View) {
        openSuggestionsSheet(state.data?.suggestions)
    }

    /**
     * Uses ChannelStore's selected entity and channel rather than this fragment's fields, always
     * with an empty cursor.
     */
    private fun fetchPinMessages() {
        Log.d(TAG, "fetchPinMessages: ${DateTimeParser.now()}")
        viewModel.dispatch(
            CommunityDrawerEvent.FetchPinnedMessages(
                ChannelStore.getSelectedEntity()?.uuid,
                ChannelStore.getSelectedChannel()?.uuid,
                "",
                "previous",
            )
        )
    }

    private fun onLinkPreviewClick(link: Link, view: View) {
        link.url?.let { url ->
            AppPreferences.openUrl(requireActivity(), url)
        }
    }

    /**
     * Linear scan returning the first matching position, or -1. Date separator rows copy a
     * neighbouring message's uuid, so the first match can be a separator.
     */
    private fun indexOfMessage(uuid: String, list: List<MessageModel>): Int {
        list.forEachIndexed { index, msg ->
            if (msg.uuid == uuid) {
                return index
            }
        }
        return -1
    }

    /**
     * Empties every piece of composer state after a send. It also restores the layout transition
     * that addAndUploadAttachment turns off.
     */
    private fun resetComposer() {
        binding.edtChat.setText("")
        binding.cardLinkPreview.visibility = View.GONE
        uploadAdapter?.getItems()?.clear()
        uploadAdapter?.notifyDataSetChanged()
        binding.rvAttachments.visibility = View.GONE
        selectedItems.clear()
        uploadedAssets.clear()
        mentionsFragment?.clearMentions()
        linkPreviews = null
        binding.layoutInput.layoutTransition = LayoutTransition()
    }

    /**
     * Drops the loaded window and starts again from the newest page. Clearing both flags and
     * isTopLoading lets loadPreviousPage run, and with an empty list fetchMessages sends an empty
     * cursor.
     */
    private fun reloadLatestMessages() {
        hideKeyboard(requireActivity() as AppCompatActivity)
        resetComposer()
        messageAdapter?.messages?.clear()
        binding.layoutShimmer.root.visibility = View.VISIBLE
        binding.rvMessages.visibility = View.GONE
        hasPreviousPage = false
        hasNextPage = false
        isTopLoading = false
        isAtBottom = true
        loadPreviousPage()
    }

    /**
     * Only acts after a banner click left the unread row out of reach. If the row is now loaded it
     * scrolls there; if not, it scrolls to the oldest row again so another page is loaded.
     */
    private fun scrollToUnread() {
        if (!isUnreadScrolled) {
            val unreadIndex = indexOfMessage(unreadMessageId!!, messageAdapter?.messages!!)
            if (unreadIndex >= 0) {
                binding.rvMessages.smoothScrollToPosition(unreadIndex)
                isUnreadScrolled = true
                binding.layoutUnreadPill.visibility = View.GONE
            } else {
                isUnreadScrolled = false
                binding.rvMessages.smoothScrollToPosition(messageAdapter?.messages?.size!! - 1)
            }
        }
    }

    /**
     * Logs the loaded range: the createdAt of row 1 as the start and of the last row as the end.
     * An empty list uses the current time for both, and with a single row the caught exception
     * leaves the start null.
     */
    private fun logMessagesViewed() {
        var toDate: String? = null
        var fromDate: String? = null

        try {
            fromDate = if (!messageAdapter?.messages.isNullOrEmpty()) {
                messageAdapter?.messages?.get(1)?.createdAt
            } else {
                DateTimeParser.now().toString()
            }
        } catch (e: Exception) {
        }
        toDate = if (!messageAdapter?.messages.isNullOrEmpty()) {
            messageAdapter?.messages?.get(messageAdapter?.messages!!.size - 1)?.createdAt
        } else {
            DateTimeParser.now().toString()
        }

        Analytics2.logMessagesViewed(
            channel,
            fromDate = fromDate,
            toDate = toDate
        )
    }

    /**
     * Watches layout changes of the activity's content view. KeyboardVisibilityListener receives
     * this fragment to react to the keyboard.
     */
    private fun setupKeyboardListener() {
        val activityRootView = requireActivity().findViewById<View>(android.R.id.content) as ViewGroup
        val contentView = activityRootView.getChildAt(0)

        contentView.viewTreeObserver.addOnGlobalLayoutListener(KeyboardVisibilityListener(contentView, this))
    }

    /**
     * Merges one successful page. While pinned paging, the page is buffered for the three-way
     * join. Otherwise it is added to the adapter with date separators, the in-flight flags are
     * cleared, and any pending message is followed up.
     */
    private fun onMessagesLoaded(response: MessagesState.Success) {
        messageAdapter?.removeLoaders()
        val isFirstPage = messageAdapter?.messages?.filter { !it.isLoading }
            .isNullOrEmpty()

        // Pages are only buffered here; the swap happens on whichever of the three results arrives
        // last.
        if (isPinnedPaging) {
            pinnedMessages.addAll(addDateSeparators(response.data?.messages!!))
            if (pinnedPageCount == 3) {
                isPinnedPaging = false
                val sorted = sortPinnedMessages(pinnedMessages)
                pinnedMessages = ArrayList()
                messageAdapter?.messages?.clear()
                messageAdapter?.messages?.addAll(sorted)
                messageAdapter?.notifyDataSetChanged()
                pinnedPageCount = 0
                val index = indexOfMessage(pinnedMessageId, messageAdapter?.messages!!)
                binding.rvMessages.scrollToPosition(index)
            }
        } else {
            // hasPreviousPage is still set at this point for an older page, because it is cleared
            // only below, after the adapter has received it.
            messageAdapter?.addMessages(
                addDateSeparators(response.data?.messages!!),
                hasPreviousPage
            )

            // On the very first page, the list is moved to row 0, the newest row, after a short
            // delay.
            if (isFirstPage && !hasNextPage) {
                binding.btnScrollDown.visibility = View.GONE
                Handler(Looper.getMainLooper()).postDelayed({
                    binding.rvMessages.scrollToPosition(0)
                }, 200L)
            }

            hasPreviousPage = false
            hasNextPage = false
            onPageLoaded()
            scrollToUnread()
            val pending = pendingMessage
            // A pending message with a root opens its thread. Without a root, the list was built
            // from the pending message itself, so isAtBottom is cleared and the newer messages
            // after it are paged in.
            if (pending != null) {
                if (!pending.rootMessageUuid.isNullOrEmpty()) {
                    openFromNotification(pendingMessage?.rootMessageUuid, pendingMessage?.uuid)
                    pendingMessage = null
                } else {
                    pendingMessage = null
                    isAtBottom = false
                    loadNextPage()
                }
            }
        }
    }

    /**
     * Wires the fixed buttons once in onViewCreated; each handler ignores the view it gets.
     */
    private fun setupClickListeners() {
        binding.layoutPinned.setOnClickListener { v -> onPinnedClick(v) }

        binding.btnSend.setOnClickListener { v -> onSendClick(v) }

        binding.edtChat.setOnClickListener {
            onEditTextClick(it)
        }

        binding.btnRecord.setOnClickListener {
            onRecordClick(it)
        }

        binding.btnStopRecording.setOnClickListener { v -> onStopRecordClick(v) }

        binding.btnScrollDown.setOnClickListener { v -> onScrollDownClick(v) }

        binding.btnAttach.setOnClickListener {
            onAttachClick(it)
        }
    }

    /**
     * Checks run in order: network, socket, uploads in progress, and finally empty input. Only
     * then is the message sent over the socket, logged, and the composer reset.
     */
    private fun sendMessage() {
        if (!AppUtils.isNetworkAvailable(requireActivity())) {
            showShortToast("Please connect to working internet connection."
            )
            return
        }

        if (!isSocketConnected) {
            showShortToast("Trying to connect, Please wait..."
            )
            return
        }

        if (!uploadAdapter?.getItems().isNullOrEmpty()) {
            val uploading = uploadAdapter?.getItems()?.firstOrNull { it.status == UploadStatus.STARTED }
            if (uploading != null) {
                showLongToast("Uploading under process. Please wait..."
                )
                return
            }
        }
        // With no text and no finished asset there is nothing to send, and nothing is shown.
        if (binding.edtChat.text.toString().isEmpty() && uploadedAssets.isEmpty()) return
        // A URL typed without a fetched preview is still sent as a bare link entry.
        ensureLinkPreview()
        // A direct reply goes to the channel of the message being replied to. Otherwise it goes to
        // this channel. A reply uuid is sent only in reply mode.
        if (isDirectReply) {
            SocketManager.sendMessage(
                mentionsFragment?.getSendMessage(),
                replyTo?.channel?.uuid,
                if (isReplyMode) replyTo?.uuid else null,
                uploadedAssets,
                mentionsFragment?.members,
                linkPreviews
            )
        } else {
            SocketManager.sendMessage(
                mentionsFragment?.getSendMessage(),
                channel?.uuid,
                if (isReplyMode) replyTo?.uuid else null,
                uploadedAssets,
                mentionsFragment?.members,
                linkPreviews
            )
        }

        val msgType =
            if (uploadedAssets.size > 0) AttachmentHelper.resolveMimeCategory(uploadedAssets[0].type) else null

        // Logged before resetComposer, because it reads the text and the mention count that the
        // reset clears.
        Analytics2.logMessageSent(
            channel,
            msgType,
            replyTo?.uuid,
            ChannelStore.getAnalyticsText(binding.edtChat.text.toString()),
            mentionsFragment?.members?.size ?: 0
        )
        resetComposer()
        // A send is one of the points where the once-a-day notification nudge may be added.
        scheduleNotificationNudge()
    }

    /**
     * When the newest messages are not loaded, the list reloads from the newest page instead of
     * scrolling.
     */
    private fun onScrollDownClick(view: View) {
        if (!isAtBottom) reloadLatestMessages()
        else binding.rvMessages.smoothScrollToPosition(-(messageAdapter?.itemCount ?: 0))
    }

    /**
     * Starts or stops a voice recording, depending on isVideoAttach. Stopping hands the recorded
     * file to the same upload path that picked files take.
     */
    private fun toggleRecording() {
        releaseMediaPlayer()
        if (!isVideoAttach) {
            // The temp path is kept in photoPath so that the stop branch can upload the same file.
            val path = MediaPicker.createTempAudioPath(requireContext())
            photoPath = path

            if (path != null) {
                RecordUtils.recordAudio(
                    requireActivity() as AppCompatActivity,
                    path,
                    object : RecordUtils.RecordCallback {
                        // The recording UI is only swapped in once RecordUtils reports the
                        // permission as granted.
                        override fun onGranted() {
                            binding.rvAttachments.visibility = View.VISIBLE
                            binding.layoutRecording.visibility = View.VISIBLE
                            binding.layoutTextInput.visibility = View.GONE
                            binding.btnSend.visibility = View.GONE
                            startRefreshTimer()
                        }
                    })
            }
            Analytics2.logRecording("start")
        } else {
            Analytics2.logRecording("stop")
            cancelRefreshTimer()
            RecordUtils.stopRecording()

            binding.layoutRecording.visibility = View.GONE
            binding.layoutTextInput.visibility = View.VISIBLE
            binding.btnSend.visibility = View.VISIBLE
            binding.rvAttachments.visibility = View.VISIBLE
            addAndUploadAttachment(photoPath)
        }
    }

    /**
     * Stops any recording in progress before the attachment chooser opens.
     */
    private fun onAttachClick(view: View) {
        cancelRecording()
        openChooseAttachmentDialog()
        binding.rvAttachments.visibility = View.VISIBLE
        Analytics2.logAttachmentClicked()
    }

    private fun onPinnedClick(view: View) {
        openPinnedMessages()
    }

    private fun onSendClick(view: View) {
        sendMessage()
    }

    /**
     * Tapping the text field while the reaction popup is open toggles it.
     */
    private fun onEditTextClick(view: View) {
        if (isEmojiSheetOpen) {
            emojiPopup.toggle()
        }
    }

    /**
     * Appends a single loader row at the end of the list, which the reversed layout draws at the
     * top. Any earlier loader row is removed first.
     */
    private fun addLoadingItem() {
        removeLoadingItem()

        val loadingItem = MessageModel(uuid = UUID.randomUUID().toString(), isLoading = true)

        if (!messageAdapter?.messages.isNullOrEmpty()) {
            val position = messageAdapter?.messages?.size!!
            messageAdapter?.messages?.add(position, loadingItem)
            messageAdapter?.notifyItemInserted(position)
        } else {
            messageAdapter?.addMessage(loadingItem)
        }
        // A loader as the only row keeps the empty state showing.
        if (messageAdapter?.messages?.size == 1) {
            updateEmptyState()
        }
    }

    /**
     * Requests a preview only for a first URL that has no stored preview yet, so editing around a
     * URL that already has one sends nothing. Text without URLs hides the card.
     */
    fun handleLinkPreviews() {
        val urls = ChannelStore.extractUrls(binding.edtChat.text.toString())
        Log.d(TAG, "handleLinkPreviews: $urls")

        if (!urls.isNullOrEmpty()) {
            val existingPreview = linkPreviews?.firstOrNull { it.url == urls[0] }
            if (existingPreview == null) {
                viewModel.dispatch(CommunityDrawerEvent.FetchLinkPreview(RequestLinkPreview(urls)))
            }
        } else {
            binding.cardLinkPreview.visibility = View.GONE
            linkPreviews = null
        }
    }

    private fun onRecordClick(view: View) {
        isVideoAttach = false
        toggleRecording()
    }

    /**
     * Only recognised file types are uploaded; anything else shows a toast.
     */
    private fun onAudioPicked(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            Log.d(TAG, ": RESULT_OK")
            val uri: Uri? = result.data?.data
            if (uri != null) {
                Log.d(TAG, "uri: $uri")
                val path = FilePathResolver.resolve(requireActivity(), uri)
                if (!AttachmentHelper.isRecognizedType(path)) {
                    showShortToast("File type not supported"
                    )
                    return
                }
                addAndUploadAttachment(path)
            }
        }
    }

    private fun onStopRecordClick(view: View) {
        isVideoAttach = true
        toggleRecording()
    }

    /**
     * Queries the messages before and after the given sync date and loads the pinned message itself.
     */
    private fun fetchMessagesAround(searchedMessageUuid: String, atFirst: String) {
        // The two page requests and the single message fetch complete independently. The counter
        // that reaches 3 joins them, so removing any one of these three calls would leave the swap
        // waiting forever. The list then no longer reaches the newest messages: scrolling down
        // pages towards them.
        isAtBottom = false
        viewModel.dispatch(
            CommunityDrawerEvent.FetchMessages(
                entity?.uuid,
                channel?.uuid,
                atFirst,
                "previous"
            )
        )
        loadPinnedMessage(searchedMessageUuid)
        viewModel.dispatch(
            CommunityDrawerEvent.FetchMessages(
                entity?.uuid,
                channel?.uuid,
                atFirst,
                "next"
            )
        )
    }

    /**
     * With reverseLayout and stackFromEnd, position 0 is drawn at the bottom, so newest-first data
     * reads top to bottom from oldest to newest.
     */
    private fun setupMessagesList() {
        val linearLayoutManager: LinearLayoutManager =
            WrapContentLinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        linearLayoutManager.stackFromEnd = true
        linearLayoutManager.reverseLayout = true
        binding.rvMessages.layoutManager = linearLayoutManager

        // The adapter gets the blocked users and the unread uuid known at creation time.
        messageAdapter = MessageAdapter(
            requireActivity() as AppCompatActivity,
            this,
            ArrayList(),
            blockedUserList,
            unreadMessageId
        )
        binding.rvMessages.adapter = messageAdapter

        // Paging is driven only by scroll-state changes, so a fling that reaches an edge triggers
        // a request once it settles.
        binding.rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                if (!rv.canScrollVertically(1)) {
                    binding.btnScrollDown.visibility = View.GONE
                } else {
                    binding.btnScrollDown.visibility = View.VISIBLE
                }
                // Cannot scroll up means the top edge, the oldest end, so older messages are
                // requested. Cannot scroll down means the newest end.
                if (!rv.canScrollVertically(-1)) {
                    if (!messageAdapter?.messages.isNullOrEmpty()) {
                        val lastMessage = messageAdapter!!.messages.last()
                        // An edge row with no uuid that is not a system row is marked deleted
                        // before paging.
                        if (lastMessage.uuid.isNullOrEmpty() &&
                            !messageAdapter!!.messages.last().isSystemMessage
                        ) {
                            messageAdapter?.markDeleted(
                                messageAdapter!!.messages.size - 1,
                                MessageDeleted()
                            )
                        }
                    }
                    loadPreviousPage()
                } else if (!rv.canScrollVertically(1)) {
                    if (!messageAdapter?.messages.isNullOrEmpty()) {
                        val firstMessage = messageAdapter!!.messages.first()
                        if (firstMessage.uuid.isNullOrEmpty() &&
                            !messageAdapter!!.messages.first().isSystemMessage
                        ) {
                            messageAdapter?.markDeleted(0, MessageDeleted())
                        }
                    }
                    loadNextPage()
                }
            }
        })
    }

    /**
     * Compares the incoming message's day with row 0, the newest row, and adds a separator row
     * carrying the message's createdAt when the days differ.
     */
    private fun addDateHeaderIfNeeded(item: MessageModel) {
        if (!messageAdapter?.messages.isNullOrEmpty()) {
            val itemDate = ChannelStore.getDateLabel(item)
            val firstDate = ChannelStore.getDateLabel(messageAdapter?.messages!![0])
            if (messageAdapter?.messages!!.size > 0 && itemDate != firstDate) {
                messageAdapter?.addMessage(MessageModel(createdAt = item.createdAt))
            }
        }
    }

    /**
     * Uses the same reversed layout as the main list. The replies scroll inside scrollReplies,
     * which is why scrolling to a reply goes through that container.
     */
    private fun setupRepliesList() {
        val linearLayoutManager: LinearLayoutManager =
            WrapContentLinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        linearLayoutManager.stackFromEnd = true
        linearLayoutManager.reverseLayout = true
        binding.rvReplies.layoutManager = linearLayoutManager
        replyAdapter = MessageAdapter(
            requireActivity() as AppCompatActivity,
            this,
            ArrayList(),
            blockedUserList
        )
        binding.rvReplies.adapter = replyAdapter
        binding.scrollReplies.setOnScrollChangeListener(ScrollDirectionLogger())
    }

    /**
     * Merges one page of replies, updates the thread size and the "fully loaded" state, then
     * scrolls to the pending target if it arrived in this page.
     */
    private fun onRepliesLoaded(state: RepliesState.Success) {
        hideScrollIndicators()
        isRequestPending = false

        if (!state.data?.messages.isNullOrEmpty()) {
            // The target is flagged before the rows reach the adapter, so it is set when they are
            // bound.
            if (!pendingScrollUuid.isNullOrEmpty()) {
                state.data?.messages!!
                    .firstOrNull { it.uuid == pendingScrollUuid }
                    ?.isScrollTarget = true
            }
            replyAdapter?.addMessages(state.data?.messages!!)
            state.data?.rootMessage?.replyCount?.let { replyCount = it }
        }
        // For example, with replyCount 250 and pages of 100, the header offers older replies until
        // 250 rows are loaded. An empty page also ends paging.
        if (!state.data?.messages.isNullOrEmpty()) {
            val totalReplies = state.data?.rootMessage?.replyCount ?: 0
            val loadedReplies = replyAdapter?.messages?.size ?: 0
            if (totalReplies <= loadedReplies) {
                isRepliesFullyLoaded = true
            }
        } else {
            isRepliesFullyLoaded = true
        }

        updateRepliesHeader()

        if (!pendingScrollUuid.isNullOrEmpty()) {
            replyAdapter?.let { adapter ->
                val msgIdx = adapter.messages.indexOfFirst { it.uuid == pendingScrollUuid }
                pendingScrollUuid = ""
                if (msgIdx >= 0) {
                    // Posted so the scroll runs after the new rows are laid out and have
                    // positions.
                    binding.rvReplies.post { scrollToReply(msgIdx) }
                }
            }
        }
        ProgressDialogHelper.dismiss()
    }

    /**
     * Gives a message with a URL a minimal link entry when no preview was fetched.
     */
    private fun ensureLinkPreview() {
        if (linkPreviews.isNullOrEmpty()) {
            val urls = ChannelStore.extractUrls(binding.edtChat.text.toString())
            if (!urls.isNullOrEmpty()) {
                linkPreviews = arrayListOf(
                    Link(url = urls[0])
                )
            }
        }
    }

    /**
     * Shown by updateEmptyState when the channel has no messages.
     */
    private fun showChannelOnboarding() {
        val channels = channel
        if (channels != null) {
            val item = ChannelOnboardingFragment.newInstance(channels)
            val transit = childFragmentManager.beginTransaction()
            transit.replace(R.id.frame_channels_onboarding, item!!).commit()
        }
    }

    /**
     * Scrolls the reply container to a row. The offset is the list's height plus the row's y plus
     * 100; for example, 800 + 300 + 100 scrolls to 1200. The first two positions scroll the whole
     * container to its end instead.
     */
    private fun scrollToReply(position: Int) {
        val itemOffset = binding.rvReplies.height + binding.rvReplies.getChildAt(position).y
        if (position < 2) {
            binding.scrollReplies.fullScroll(130)
        } else {
            binding.scrollReplies.smoothScrollTo(0, itemOffset.toInt() + 100)
        }
    }

    private fun onPageLoaded() {
    }

    /**
     * channel must be set, which holds when this runs from a successful channel state.
     */
    private fun showMentions() {
        mentionsFragment = MentionsFragment.newInstance(entity, channel!!)
        val transit = childFragmentManager.beginTransaction()
        transit.replace(R.id.frame_mentions, mentionsFragment!!).commit()
    }

    /**
     * Hidden when the thread is empty. Otherwise it shows a link to load more until all replies
     * are in, and after that the formatted count.
     */
    private fun updateRepliesHeader() {
        if (replyCount == 0) {
            binding.txtViewOlderReplies.visibility = View.GONE
            return
        }
        binding.txtViewOlderReplies.visibility = View.VISIBLE
        if (!isRepliesFullyLoaded) {
            binding.txtViewOlderReplies.text = "View older replies"
        } else {
            binding.txtViewOlderReplies.text = ChannelStore.formatReplyCount(replyCount)
        }
        binding.txtViewOlderReplies.setOnClickListener { v ->
            onViewOlderRepliesClick(v)
        }
    }

    private fun openSuggestionsSheet(data: List<String>?) {
        val drawerSheet = MessageSuggestionsSheet.newInstance(data as ArrayList<String>?)
        drawerSheet?.show(childFragmentManager, "tag_sheet_transaction_fragment")
    }

    /**
     * Each click loads one more page. Once fully loaded, clicks do nothing.
     */
    private fun onViewOlderRepliesClick(view: View) {
        if (isRepliesFullyLoaded) return
        ProgressDialogHelper.showProgress(requireActivity())
        fetchReplies(replyTo, 100L)
    }

    private fun updateEmptyState() {
        // Reply mode leaves the main list alone, because openReplies has hidden it behind the
        // thread.
        if (isReplyMode) return
        // The cast assumes rvMessages always holds a MessageAdapter, which setupMessagesList
        // ensures. A loader row alone (the top of an empty channel) counts as empty.
        when ((binding.rvMessages.adapter as MessageAdapter).messages.all { it.isLoading }) {
            false -> {
                binding.layoutShimmer.root.visibility = View.GONE
                binding.layoutEmptyChannel.visibility = View.GONE
                binding.rvMessages.visibility = View.VISIBLE
            }

            true -> {
                binding.layoutShimmer.root.visibility = View.GONE
                binding.layoutEmptyChannel.visibility = View.VISIBLE
                showChannelOnboarding()
            }
        }
    }

    /**
     * Shows the pending message as the only row, then pages older messages from it. Clearing
     * hasPreviousPage lets loadPreviousPage pass its guard, and the pending message's createdAt
     * becomes the cursor.
     */
    private fun showPendingMessage() {
        messageAdapter?.addMessage(pendingMessage!!)
        updateEmptyState()
        hasPreviousPage = false
        loadPreviousPage()
    }

    /**
     * A notification that names a root message opens that thread, scrolled to messageUuid.
     */
    private fun handleNotificationExtras() {
        argsHandled = true
        arguments?.getBundle("NOTIFICATION_EXTRAS")?.let { extras ->
            if (!extras.getString("rootMessageUuid").isNullOrEmpty()) {
                openFromNotification(
                    extras.getString("rootMessageUuid"),
                    extras.getString("messageUuid")
                )
            }
        }
    }

    /**
     * Requests newer messages only when none are already in flight and the newest messages are not
     * loaded yet. Pinned messages are refreshed and the viewed range is logged with each page.
     */
    private fun loadNextPage() {
        if (!hasNextPage && !isAtBottom) {
            Log.d(TAG, "onScrollStateChanged: Bottom")
            hasNextPage = true
            messageAdapter?.showBottomLoader()
            binding.rvMessages.scrollToPosition(0)
            fetchMessages()
            fetchPinMessages()
            logMessagesViewed()
        }
    }

    /**
     * Requests older messages unless a request is in flight or the oldest message has already been
     * reached.
     */
    private fun loadPreviousPage() {
        if (!hasPreviousPage && !isTopLoading) {
            Log.d(TAG, "onScrollStateChanged: TOP")
            hasPreviousPage = true
            messageAdapter?.showTopLoader()
            fetchMessages()
            fetchPinMessages()
            logMessagesViewed()
        }
    }

    /**
     * Recording itself starts from the listener that is registered here.
     */
    private fun onRecordPermissionGranted() {
        MessageRepository.registerRecordingListener(AudioPermissionListener(this))
    }

    private fun showParentMessage(rootMessage: MessageModel?) {
        parentMessageFragment = MessageItemFragment.newInstance(rootMessage)
        val transit = childFragmentManager.beginTransaction()
        transit.replace(R.id.frame_parent_message, parentMessageFragment!!).commit()
    }

    /**
     * Called from onCreate, so the launcher exists before the fragment is created.
     */
    private fun setResultLauncherForDocs() {
        documentLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                onDocumentPicked(result)
            }
    }

    /**
     * Both the toast and the settings screen appear only when at least one permission was denied.
     */
    private fun onRecordPermissionDenied(e: PermissionResponse) {
        if (!e.deniedPermissions().isNullOrEmpty()) {
            showLongToast("Kindly provide storage permission")
            openAppSettings(requireActivity())
        }
    }

    /**
     * Adds the picked document unless the same uri is already attached or its type is not
     * recognised. Any exception is printed and the pick is dropped.
     */
    private fun onDocumentPicked(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            try {
                val intent: Intent = result.data!!
                val uri: Uri? = intent.data
                Log.d(TAG, "setResultLauncherForDocs: $uri")

                // Attachments are compared by uri string, so picking the same file twice shows a
                // toast instead of a second upload.
                val item = uploadAdapter?.getItems()?.firstOrNull {
                    it.uri != null && it.uri == uri.toString()
                }
                if (item != null) {
                    showShortToast("File already added"
                    )
                    return
                }

                val path = FilePathResolver.resolve(requireActivity(), uri!!)
                if (!AttachmentHelper.isRecognizedType(path)) {
                    showShortToast("File type not supported"
                    )
                    return
                }
                Log.d(TAG, "onViewCreated: $path")
                Log.d(TAG, "onViewCreated: $path")

                addAndUploadAttachment(path, uri.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The two counters are shared with MentionTextWatcher across text changes.
     */
    private fun setupTextWatcher() {
        val firstCounter = Ref.IntRef()
        val secondCounter = Ref.IntRef()
        Log.e("TotalUnreadMessages", channel.toString())
        binding.edtChat.addTextChangedListener(
            MentionTextWatcher(firstCounter, secondCounter, this)
        )
    }

    /**
     * The toast always appears; the settings screen opens only when something was denied.
     */
    private fun onStoragePermissionDenied(e: PermissionResponse) {
        Toast.makeText(requireActivity(), "Kindly provide storage permission", Toast.LENGTH_SHORT).show()
        if (!e.deniedPermissions().isNullOrEmpty()) {
            openAppSettings(requireActivity())
        }
    }

    /**
     * Builds a placeholder root holding only the uuid, so replies can be fetched before the real
     * root is known. The RepliesState result then opens the thread with the full root.
     */
    private fun openFromNotification(rootUuid: String?, msgUuid: String?) {
        isOpenedFromNotification = true
        val messageModel = MessageModel()
        messageModel.uuid = rootUuid
        pendingScrollUuid = msgUuid
        fetchReplies(messageModel)
    }

    /**
     * The last action set is the one used, so the document picker opens with ACTION_OPEN_DOCUMENT
     * for any MIME type.
     */
    private fun openDocuments() {
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.action = Intent.ACTION_GET_CONTENT
            intent.action = Intent.ACTION_OPEN_DOCUMENT
            documentLauncher!!.launch(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A row index above 0 is passed along with the uuid; otherwise only the uuid is passed.
     */
    private fun markUnreadMessage() {
        unreadMessageId = channel?.unreadMessage?.uuid
        if (!unreadMessageId.isNullOrEmpty()) {
            val unreadIndex = indexOfMessage(unreadMessageId!!, messageAdapter?.messages!!)
            if (unreadIndex > 0) {
                messageAdapter?.setUnreadMessage(unreadMessageId, unreadIndex)
            } else {
                messageAdapter?.setUnreadMessage(unreadMessageId)
            }
        }
    }

    /**
     * A count of 0 or less hides the banner; otherwise it shows, for example, "3 Pinned".
     */
    fun updatePinnedCount(count: Int) {
        if (count > 0) {
            binding.layoutPinned.visibility = View.VISIBLE
            binding.txtPinnedCount.text = "$count Pinned"
        } else {
            binding.layoutPinned.visibility = View.GONE
        }
    }

    /**
     * Builds one chip of the reaction row. The key "more" makes a chip that expands hidden groups,
     * "add" makes a chip that opens the emoji picker, and any other key makes an emoji chip with
     * its count.
     */
    private fun createReactionView(
        context: AppCompatActivity,
        emoji: String,
        message: MessageModel,
        reactions: ArrayList<Reaction>,
        flowLayout: FlowLayout,
        hiddenReactions: Int? = null
    ): View {
        val inflater = context.getSystemService("layout_inflater") as LayoutInflater
        val view: View = inflater.inflate(R.layout.item_reactions_flow, null)
        val txtReactionsCount = view.findViewById<AppCompatTextView>(R.id.txt_reactions_count)
        val cardReaction = view.findViewById<MaterialCardView>(R.id.card_reaction)
        val addIcon: View = view.findViewById<AppCompatImageView>(R.id.ib_add_reaction)
        val txtMore = view.findViewById<AppCompatTextView>(R.id.txt_more)

        if (emoji == "more") {
            txtMore.visibility = View.VISIBLE
            txtMore.text = "$hiddenReactions more"
            cardReaction.setOnClickListener {
                onMoreReactionsClick(message, flowLayout, it)
            }
        } else if (emoji != "add") {
            txtReactionsCount.visibility = View.VISIBLE
            // The stored hex code is turned into the emoji through an HTML entity. A result of 4
            // or more UTF-16 units is replaced by the fallback for its shortcode, and the group
            // size follows, for example "<emoji> 3".
            val emojiText = EmojiParser.parseToUnicode("&#x" + reactions[0].unicode + ";")
            txtReactionsCount.text =
                (if (emojiText.length >= 4) {
                    ChannelStore.getEmojiFallback(reactions[0].shortcode).toString()
                } else {
                    emojiText
                }) + " " + reactions.size

            // Highlight the chip when the current user is among the reactors.
            val hasReacted = reactions.firstOrNull {
                it.member?.userId == AppConfig.getRoleName()
            } != null
            if (hasReacted) {
                cardReaction.strokeWidth = dpToPx(1)
                cardReaction.setStrokeColor(
                    ContextCompat.getColor(requireActivity(), R.color.colorPrimary50)
                )
                cardReaction.setCardBackgroundColor(
                    ContextCompat.getColor(requireActivity(), R.color.colorPrimary95)
                )
            } else {
                cardReaction.strokeWidth = dpToPx(0)
                cardReaction.setStrokeColor(null)
                cardReaction.setCardBackgroundColor(
                    ContextCompat.getColor(requireActivity(), R.color.colorNeutral95)
                )
            }
            cardReaction.setOnClickListener {
                onReactionClick(reactions, emoji, message, it)
            }
            // A long press on an emoji chip is handled by the same listener class as a message
            // long press.
            cardReaction.setOnLongClickListener(MessageLongClickListener(message, this))
        } else {
            addIcon.visibility = View.VISIBLE
            cardReaction.setOnClickListener {
                onAddReactionClick(context, message, it)
            }
        }
        val params = FlowLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(
            0,
            0,
            dpToPx(4),
            dpToPx(8)
        )
        params.gravity = Gravity.CENTER
        view.layoutParams = params
        return view
    }

    /**
     * Replaces this fragment's arguments with just ENTITY and CHANNEL, so the notification extras
     * and MESSAGE set by newInstance are no longer in them afterwards.
     */
    private fun openPinnedMessages() {
        val pin = Intent(requireContext(), PinnedMessagesActivity::class.java)
        val bundles = Bundle()
        bundles.putParcelable("ENTITY", entity)
        bundles.putParcelable("CHANNEL", channel)
        arguments = bundles
        pinnedLauncher.launch(pin)
    }

    /**
     * Only one recording timer runs at a time.
     */
    private fun startRefreshTimer() {
        cancelRefreshTimer()
        refreshTimer = AudioCountDownTimer(300000L, this).start()
    }

    /**
     * Re-renders the row with every group shown.
     */
    private fun onMoreReactionsClick(
        message: MessageModel,
        flowLayout: FlowLayout,
        view: View
    ) {
        message.showAllReactions = true
        renderReactions(message, flowLayout)
    }

    /**
     * The timer runs for the track's duration in milliseconds and ticks every second. Seek bar
     * progress is in milliseconds, matching the max set in playAudio. It stops itself once the
     * player has been released.
     */
    private fun startAudioTimer(
        txtDuration: AppCompatTextView,
        audioSeekBar: AppCompatSeekBar
    ) {
        stopAudioTimer()
        Log.d(TAG, "Countdown timer started: ")
        val timerDuration = mediaPlayer!!.duration.toLong()
        audioTimer = object : CountDownTimer(timerDuration, 1000L) {
            override fun onFinish() {
                stopAudioTimer()
            }

            override fun onTick(millisUntilFinished: Long) {
                if (mediaPlayer == null) {
                    stopAudioTimer()
                    return
                }
                val currentPosition = mediaPlayer!!.currentPosition
                txtDuration.text = formatSecondsToClock(currentPosition / 1000).toString()
                audioSeekBar.progress = currentPosition
            }
        }.start()
    }

    private fun onAddReactionClick(
        context: AppCompatActivity,
        message: MessageModel,
        view: View
    ) {
        openEmojiPicker(context, message)
    }

    /**
     * "-1" marks a missing extra. A message already in the list is scrolled to directly and pinned
     * paging ends. Otherwise the list is rebuilt around it by fetchMessagesAround, starting from
     * its CREATED_AT.
     */
    private fun onPinnedResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            isPinnedPaging = true
            val refreshTime = result.data?.getStringExtra("CREATED_AT") ?: "-1"
            pinnedMessageId = result.data?.getStringExtra("PINNED_MESSAGE_ID") ?: "-1"
            if (pinnedMessageId != "-1") {
                val index = indexOfMessage(pinnedMessageId, messageAdapter?.messages!!)
                if (index != -1) {
                    isPinnedPaging = false
                    binding.rvMessages.scrollToPosition(index)
                } else {
                    fetchMessagesAround(pinnedMessageId, refreshTime)
                }
            }
        }
    }

    private fun cancelRefreshTimer() {
        refreshTimer?.cancel()
        refreshTimer = null
    }

    /**
     * Toggles the current user's reaction in this group: removes it if present, otherwise adds the
     * group's emoji. The logged action is taken from the group before the socket change takes
     * effect.
     */
    private fun onReactionClick(
        reactions: ArrayList<Reaction>,
        emoji: String,
        message: MessageModel,
        view: View
    ) {
        val myReaction = reactions.firstOrNull { it.member?.userId == AppConfig.getRoleName() }
        if (myReaction != null) {
            SocketManager.removeReaction(myReaction.uuid, getChannelUuid(message))
        } else {
            SocketManager.addReaction(
                emoji,
                getChannelUuid(message),
                message.uuid,
                reactions[0].unicode
            )
        }
        logReactionEvent(
            reactions[0].unicode,
            emojiTargetMessage?.uuid, "emoji_picker",
            if (reactions.firstOrNull { it.member?.userId == AppConfig.getRoleName() } != null) "removed" else "added"
        )
    }

    /**
     * Safe to call with no timer running.
     */
    private fun stopAudioTimer() {
        Log.d(TAG, "Countdown timer stopped: ")
        audioTimer?.cancel()
        audioTimer = null
    }

    fun removeReaction(message: MessageModel, reaction: Reaction) {
        if (message.reactions.isNullOrEmpty()) {
            message.reactions = ArrayList()
        }
        val index = message.reactions?.indexOfFirst { it.uuid == reaction.uuid }
        if (index == null || index >= 0) {
            val reactions = message.reactions
            if (reactions != null) {
                reactions.removeAt(index!!)
            }
        }
    }

    /**
     * Leaves the thread view. isReplyMode is cleared before updateInputState, so the main
     * channel's messaging rule applies again.
     */
    fun closeReplies() {
        Analytics2.logRepliesClosed(
            channel,
            replyTo?.uuid,
            replyCount
        )
        replyCount = 0
        canReply = true
        hideKeyboardForView(requireActivity(), binding.edtChat)
        isReplyMode = false
        updateInputState()
        replyAdapter = null
        binding.rvReplies.adapter = null
        binding.txtViewOlderReplies.visibility = View.GONE
        replyTo = null
        binding.scrollReplies.visibility = View.GONE
        binding.rvMessages.visibility = View.VISIBLE

        mentionsFragment?.clearMentions()
        binding.edtChat.setText("")
        binding.edtChat.hint = "Message"
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: ")
        isScreenResumed = true
        // While pinned paging is under way, the channel sync and the nudge check are skipped.
        if (!isPinnedPaging) {
            syncChannel()
            checkAndUpdateNotificationNudgeItem()
        }
    }

    override fun onPause() {
        super.onPause()
        isScreenResumed = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Playback does not survive the view.
        releaseMediaPlayer()
        ChannelStore.setChatOpen(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy: ")
        // Pairs with the guarded register in onViewCreated.
        EventBus.getDefault().unregister(this)
        ChannelStore.setChatOpen(false)
    }

    /**
     * Sends a reaction to analytics with the emoji as a shortcode without colons and as bare hex.
     * For example, an entity &#xABC; leaves ABC.
     */
    fun logReactionEvent(
        emoji: String?,
        messageId: String?,
        source: String,
        action: String
    ) {
        val shortcode = EmojiParser.parseToAliases(emoji)
        val htmlHex = EmojiParser.parseToHtmlHexadecimal(emoji)
        val unicode = htmlHex?.replace("&#x", "")?.replace(";", "")

        Analytics2.logReaction(
            channel,
            unicode,
            replyTo?.uuid,
            messageId,
            shortcode!!.replace(":", ""),
            source,
            action
        )
    }

    /**
     * Assumes the host activity is a MessageActivity; the overlay's mode decides the logged input
     * type.
     */
    fun logReplyOpened(origin: String?) {
        val overlay = (requireActivity() as MessageActivity).overlayFragment
        val inputType = when (overlay?.mode) {
            OverlayMode.MENTIONS -> "mentions"
            OverlayMode.SEARCH -> "search"
            else -> "channel"
        }
        Analytics2.logReplyOpened(
            channel,
            replyTo?.uuid,
            origin,
            inputType
        )
    }

    /**
     * While the overlay fragment is attached, the message's own channel wins, then replyTo's
     * channel. Otherwise, or when both are empty, this screen's channel is used.
     */
    fun getChannelUuid(m: MessageModel?): String? {
        val overlay = (requireActivity() as MessageActivity).overlayFragment
        return if (!m?.channel?.uuid.isNullOrEmpty() && overlay != null && overlay.isAdded) {
            m?.channel?.uuid
        } else if (!replyTo?.channel?.uuid.isNullOrEmpty() && overlay != null && overlay.isAdded) {
            replyTo?.channel?.uuid
        } else {
            channel?.uuid
        }
    }

    /**
     * Attachment rows start empty for each view.
     */
    fun setupAttachmentsList() {
        uploadAdapter = AttachmentAdapter(
            requireActivity() as AppCompatActivity,
            ArrayList(),
            this
        )
        binding.rvAttachments.adapter = uploadAdapter
    }

    /**
     * With no attachments and no text, the send button is hidden and the input border removed.
     * Otherwise a 1dp border and the send button show.
     */
    fun updateSendButton() {
        if (uploadAdapter?.getItems().isNullOrEmpty() && binding.edtChat.text.isNullOrEmpty()) {
            binding.layoutInput.layoutTransition = LayoutTransition()
            binding.btnSend.visibility = View.GONE
            binding.cardInput.strokeWidth = dpToPx(0)
            return
        }
        binding.cardInput.strokeWidth = dpToPx(1)
        binding.btnSend.visibility = View.VISIBLE
    }

    /**
     * Inserts separator rows carrying a neighbour's createdAt and uuid wherever two adjacent
     * messages fall on different days. For a newer page, a separator follows a message when the
     * next one changes day. Otherwise a separator precedes a message when the previous one changed
     * day, and a final separator closes the list. Example: days A, A, B give m0, m1, sep(A), m2,
     * sep(B).
     */
    fun addDateSeparators(messagesList: List<MessageModel>): List<MessageModel> {
        val msgList = ArrayList<MessageModel>()
        if (hasNextPage) {
            messagesList.forEachIndexed { idx, mx ->
                val current = ChannelStore.getDateLabel(mx)
                msgList.add(mx)
                if (idx < messagesList.size - 1) {
                    if (current != ChannelStore.getDateLabel(messagesList[idx + 1])) {
                        msgList.add(
                            MessageModel(
                                createdAt = messagesList[idx + 1].createdAt,
                                uuid = messagesList[idx + 1].uuid
                            )
                        )
                    }
                }
            }
        } else {
            messagesList.forEachIndexed { idx, mx ->
                val current = ChannelStore.getDateLabel(mx)
                if (idx > 0) {
                    if (current != ChannelStore.getDateLabel(messagesList[idx - 1])) {
                        msgList.add(
                            MessageModel(
                                createdAt = messagesList[idx - 1].createdAt,
                                uuid = messagesList[idx - 1].uuid
                            )
                        )
                    }
                }
                msgList.add(mx)
                if (idx == messagesList.size - 1) {
                    msgList.add(
                        MessageModel(
                            createdAt = mx.createdAt,
                            uuid = mx.uuid
                        )
                    )
                }
            }
        }
        return msgList
    }

    /**
     * Shows the attachment row at once, then uploads off the main thread after a short delay. The
     * layout transition is turned off while rows are added; resetComposer turns it back on.
     */
    fun addAndUploadAttachment(path: String?, uri: String? = null) {
        Log.d(TAG, "addAndUploadAttachment: ")
        binding.layoutInput.layoutTransition = null
        attachmentSheet?.dismiss()
        uploadAdapter?.addAttachment(Attachment(path = path, uri = uri))
        binding.rvAttachments.smoothScrollToPosition(uploadAdapter?.itemCount ?: 0)

        lifecycleScope.launch(Dispatchers.IO) {
            delay(300L)
            uploadMedia(path)
        }
    }

    /**
     * With no player, or a different position, it starts playback of that item. For the same
     * position it pauses or resumes and starts or stops the timer to match.
     */
    fun handleAudioPlayPause(
        pos: Int,
        ibPlayPause: AppCompatImageButton,
        txtDuration: AppCompatTextView,
        audioSeekBar: AppCompatSeekBar,
        audioPath: String
    ) {
        val player = mediaPlayer
        if (player == null) {
            playAudio(pos, ibPlayPause, txtDuration, audioSeekBar, audioPath)
        } else if (playingIndex == pos) {
            if (player.isPlaying) {
                Log.d(TAG, "handleAudioPlayPause: ")
                mediaPlayer?.pause()
                ibPlayPause.setImageResource(R.drawable.ic_n_play)
                stopAudioTimer()
                return
            }
            mediaPlayer?.start()
            ibPlayPause.setImageResource(R.drawable.ic_n_pause)
            startAudioTimer(txtDuration, audioSeekBar)
        } else {
            playAudio(pos, ibPlayPause, txtDuration, audioSeekBar, audioPath)
        }
    }

    fun onRecordClicked() {
        requestRecordAudioPermission()
    }

    /**
     * A missing or empty reaction list is replaced with a fresh one before the reaction is
     * appended.
     */
    fun addReaction(message: MessageModel, payload: Reaction) {
        if (message.reactions.isNullOrEmpty()) {
            message.reactions = ArrayList()
        }
        message.reactions?.add(payload)
    }

    /**
     * Only a crop result that resolves to an image file is uploaded.
     */
    fun handleCroppedImage(result: CropImageView.CropResult) {
        val resultUri: Uri? = result.uriContent
        if (resultUri != null) {
            Log.d(TAG, "onActivityResult: $resultUri")
            val path = MediaPicker.resolveFilePath(requireActivity(), resultUri)
            Log.d(TAG, "handleCroppedImage: $path")

            if (!AttachmentHelper.isImageFile(path)) {
                showLongToast("Invalid Image"
                )
            } else {
                Log.d(TAG, "onActivityResult: $path")
                addAndUploadAttachment(path)
            }
        }
    }

    /**
     * Applies a socket reaction to the open thread and to the given list, then re-renders the root
     * message's reaction row. It returns false only when the reaction names no message.
     */
    fun updateReaction(
        reaction: Reaction,
        adapter: MessageAdapter?
    ): Boolean {
        if (!reaction.messageUuid.isNullOrEmpty()) {
            if (isReplyMode) {
                replyAdapter?.let { replies ->
                    val index = replies.messages.indexOfFirst { it.uuid == reaction.messageUuid }
                    if (index >= 0) {
                        replies.updateReaction(index, reaction)
                    }
                }
            }

            if (adapter != null) {
                val index = adapter.messages.indexOfFirst { it.uuid == reaction.messageUuid }
                if (index >= 0) {
                    adapter.updateReaction(index, reaction)
                }

                parentMessageFragment?.binding?.flowReactions?.let {
                    renderReactions(replyTo, it)
                }
                return true
            }
            return true
        }
        return false
    }

    fun hideScrollIndicators() {
        binding.layoutUnreadPill.visibility = View.GONE
        binding.btnScrollDown.visibility = View.GONE
    }

    /**
     * The popup's click listener reacts to this message instead of typing into the text field.
     */
    fun openEmojiPicker(
        context: AppCompatActivity,
        message: MessageModel
    ) {
        emojiTargetMessage = message
        emojiPopup.toggle()
        isEmojiSheetOpen = true
    }

    /**
     * Resets the record controls whether or not a recording was running.
     */
    fun cancelRecording() {
        RecordUtils.stopRecording()
        binding.btnRecord.visibility = View.VISIBLE
        binding.layoutRecording.visibility = View.GONE
        isVideoAttach = false
    }

    /**
     * Rebuilds the whole reaction row. Groups beyond the first ten (in the map's iteration order)
     * collapse into a "more" chip unless the message has showAllReactions, and an "add" chip
     * always comes last.
     */
    fun renderReactions(
        message: MessageModel?,
        flowLayout: FlowLayout
    ) {
        if (message == null) return
        flowLayout.removeAllViews()
        val reactions = ChannelStore.groupReactions(message.reactions)

        var emojiHashMap = HashMap<String, ArrayList<Reaction>>()
        if (!message.showAllReactions && reactions.size > 10) {
            var count = 0
            for ((key, value) in reactions) {
                if (count >= 10) break
                emojiHashMap[key] = value
                count++
            }
            val moreReaction = ArrayList<Reaction>()
            moreReaction.add(Reaction(name = "more"))
            emojiHashMap["more"] = moreReaction
        } else {
            emojiHashMap = reactions
        }

        // The last argument is the hidden count. For example, 14 groups leave 11 entries (10 plus
        // "more"), giving 14 - 11 + 1 = 4 hidden.
        emojiHashMap.toList().forEach { (emoji, reaction) ->
            flowLayout.addView(
                createReactionView(
                    requireActivity() as AppCompatActivity,
                    emoji!!,
                    message,
                    reaction!!,
                    flowLayout,
                    reactions.size - emojiHashMap.size + 1
                )
            )
        }
        flowLayout.addView(
            createReactionView(
                requireActivity() as AppCompatActivity,
                "add",
                message,
                ArrayList(),
                flowLayout
            )
        )
    }

    /**
     * Once the permission is granted, the nudge row is flagged as granted and redrawn in place.
     */
    fun checkAndUpdateNotificationNudgeItem() {
        if (ChannelStore.hasPermission(activity, "android.permission.POST_NOTIFICATIONS")) {
            Log.d(TAG, "checkAndUpdateNotificationNudgeItem: ")
            val nudgeItemIndex = messageAdapter?.messages?.indexOfFirst { it.isNotificationNudge }

            if (nudgeItemIndex != null && nudgeItemIndex >= 0) {
                val nudgeItem = messageAdapter?.messages?.get(nudgeItemIndex)
                nudgeItem?.isNotificationGranted = true
                messageAdapter?.messages?.set(nudgeItemIndex, nudgeItem!!)
                messageAdapter?.notifyItemChanged(nudgeItemIndex)
            }
        }
    }

    fun setDirectReply(value: Boolean) {
        isDirectReply = value
    }

    /**
     * Switches the screen to the thread of rootMessage. The main list is hidden, the reply list
     * and root view are set up, and replies are fetched unless a notification fetch is already
     * under way.
     */
    fun openReplies(
        rootMessage: MessageModel?,
        origin: String?,
        value: Boolean? = false
    ) {
        isDirectReply = value ?: false
        isReplyMode = true
        replyTo = rootMessage

        // Replies are allowed for a null root, a root that allows replies, or a root whose member
        // role is 1.
        canReply = when {
            rootMessage == null -> true
            rootMessage.isReplyAllowed -> true
            rootMessage.member?.role == 1 -> true
            else -> false
        }

        updateInputState()
        setupRepliesList()
        isRepliesFullyLoaded = false
        isRequestPending = false
        binding.scrollReplies.visibility = View.VISIBLE
        binding.rvMessages.visibility = View.GONE
        binding.txtViewOlderReplies.visibility = View.GONE
        showParentMessage(rootMessage)
        ProgressDialogHelper.showProgress(requireActivity())
        // When opened from a notification, replies were already requested by openFromNotification.
        if (!isOpenedFromNotification) {
            fetchReplies(rootMessage)
        }
        hideKeyboardForView(requireActivity(), binding.edtChat)

        mentionsFragment?.clearMentions()
        binding.edtChat.setText("")
        logReplyOpened(origin)
        binding.edtChat.hint = "Send a reply"
        binding.layoutTopBar.visibility = View.GONE
        (requireActivity() as MessageActivity).setHeaderVisible(false)
    }

    /**
     * The record permission request goes through the activity.
     */
    fun requestRecordAudioPermission() {
        requireActivity().askPermissions(arrayOf("android.permission.RECORD_AUDIO")) {
            onRecordPermissionGranted()
        }.onDenied { e -> onRecordPermissionDenied(e) }
    }

    /**
     * Handles picks made with MediaPicker's request codes. A uri containing "video" is uploaded as
     * it is. Any other pick is cropped first, to a rectangle with aspect ratio 1, written to a
     * temp uri, and reaches the upload through onCropResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MediaPicker.getStorageRequestCode() || requestCode == MediaPicker.getCameraRequestCode()) {
                if (data?.data.toString().contains("video")) {
                    val path = FilePathResolver.resolve(requireActivity(), data?.data!!)
                    Log.d(TAG, "onViewCreated: $path")
                    addAndUploadAttachment(path, data.data.toString())
                    return
                }
                val outputUri = MediaPicker.createTempImageUri(requireContext())!!
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == MediaPicker.getStorageRequestCode()) {
                        cropLauncher.launch(options(data?.data) {
                            setCropShape(CropImageView.CropShape.RECTANGLE)
                                .setOutputUri(outputUri)
                                .setAspectRatio(1)
                                .copy(data?.data)
                        })
                    } else {
                        cropLauncher.launch(options(MediaPicker.getCapturedImageUri()) {
                            setCropShape(CropImageView.CropShape.RECTANGLE)
                                .setOutputUri(outputUri)
                                .setAspectRatio(1)
                                .copy(MediaPicker.getCapturedImageUri())
                        })
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBlockUnBlockUserEvent(blockedUser: BlockedUser) {
        blockedUser.userId
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReplyToggled(replyToggled: ReplyToggled) {
        // The toggled state is applied to the message's row. Outside reply mode canReply goes back
        // to true, because the main input does not depend on it.
        if (!replyToggled.messageUuid.isNullOrEmpty()) {
            messageAdapter?.let { adapter ->
                val index = adapter.messages.indexOfFirst { it.uuid == replyToggled.messageUuid }
                if (index >= 0) {
                    val enabled = replyToggled.enabled
                    if (enabled != null) {
                        adapter.toggleReplies(index, enabled)
                        canReply = enabled
                    }
                }
            }
            if (isReplyMode) {
                updateInputState()
            } else {
                canReply = true
                updateInputState()
            }
        }
    }

    /**
     * A hard delete removes the row and resyncs the channel. A soft delete marks the row deleted
     * in the thread and the main list, and a reply to the open thread lowers the count on both the
     * header and the root's row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSocketDeleteEvent(messageDeleted: MessageDeleted) {
        if (!messageDeleted.uuid.isNullOrEmpty()) {
            if (messageDeleted.isHardDelete) {
                syncChannel()
                val index = messageAdapter?.messages?.indexOfFirst {
                    it.uuid == messageDeleted.uuid
                } ?: -1
                if (index >= 0) {
                    messageAdapter?.removeMessage(index)
                }
                return
            }
            updateEmptyState()
            if (isReplyMode) {
                replyAdapter?.let { replies ->
                    val index = replies.messages.indexOfFirst { it.uuid == messageDeleted.uuid }
                    if (index >= 0) {
                        replies.markDeleted(index, messageDeleted)
                    }
                    if (messageDeleted.rootMessageUuid == replyTo?.uuid) {
                        replyCount--
                        updateRepliesHeader()
                        messageAdapter?.let { adapter ->
                            val rootIndex = adapter.messages.indexOfFirst {
                                it.uuid == messageDeleted.rootMessageUuid
                            }
                            if (rootIndex >= 0) {
                                adapter.messages[rootIndex].replyCount = replyCount
                                adapter.notifyItemChanged(rootIndex)
                            }
                        }
                    }
                }
            }
            messageAdapter?.let { adapter ->
                val index = adapter.messages.indexOfFirst { it.uuid == messageDeleted.uuid }
                if (index >= 0) {
                    adapter.markDeleted(index, messageDeleted)
                }
            }
        }
    }

    /**
     * Connection state gates sending. Toasts appear only while resumed: once per disconnect
     * streak, and "Connected" only after a reconnect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSocketEvent(socketEventsEnum: SocketEvent) {
        when (socketEventsEnum) {
            SocketEvent.CONNECTED -> {
                isSocketConnected = true
                socketConnectedOnce = true
                if (isScreenResumed && isReconnecting) {
                    showShortToast("Connected")
                }
                isReconnecting = false
            }

            SocketEvent.DISCONNECTED -> {
                isSocketConnected = false
                if (isReconnecting) {
                    return
                }
                isReconnecting = true
                if (isScreenResumed) {
                    showShortToast("Trying to connect")
                }
            }

            else -> {}
        }
    }

    /**
     * Applies a link preview built after a message was sent to that message's row in the thread
     * and in the main list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSocketLinkUpdated(linkPreview: LinkPreview) {
        if (!linkPreview.messageUuid.isNullOrEmpty()) {
            updateEmptyState()
            if (isReplyMode) {
                replyAdapter?.let { replies ->
                    val index = replies.messages.indexOfFirst { it.uuid == linkPreview.messageUuid }
                    if (index >= 0) {
                        replies.updateLinkPreview(index, linkPreview)
                    }
                }
            }
            messageAdapter?.let { adapter ->
                val index = adapter.messages.indexOfFirst { it.uuid == linkPreview.messageUuid }
                if (index >= 0) {
                    adapter.updateLinkPreview(index, linkPreview)
                }
            }
        }
    }

    /**
     * Outside a direct reply, messages without a uuid or from another channel are ignored. A
     * message that turns member messaging on updates the channel. A reply to the open thread is
     * added there, and every message also goes to the main list and, when attached, the overlay's
     * list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSocketMessageEvent(messageModel: MessageModel) {
        Log.d(TAG, "onSocketMessageEvent: ${messageModel.member?.userId} : ${AppConfig.getRoleName()}")
        if (!isDirectReply) {
            if (messageModel.uuid.isNullOrEmpty()) {
                return
            }
            if (channel?.uuid != messageModel.channel?.uuid) {
                return
            }
        }
        if (messageModel.metadata?.details?.allowMemberMessages == true) {
            channel?.allowMemberMessages = true
            syncChannel()
        }
        if (isReplyMode) {
            if (messageModel.rootMessageUuid == replyTo?.uuid) {
                replyCount++
                updateRepliesHeader()
                Log.d("MessageAdapter", "onSocketMessageEvent: ")
                (binding.rvReplies.adapter as MessageAdapter).addMessage(messageModel)
                Log.d(TAG, "onSocketMessageEvent: ${messageModel.member?.userId} : ${AppConfig.getRoleName()}")
                val userId = messageModel.member?.userId
                if (userId != null && userId == AppConfig.getRoleName()) {
                    binding.scrollReplies.post {
                        binding.scrollReplies.fullScroll(130)
                        binding.edtChat.requestFocus()
                    }
                }
            }
        }
        addIncomingMessage(messageModel, binding.rvMessages, messageAdapter)
        val overlay = (requireActivity() as MessageActivity).overlayFragment
        if (overlay != null && overlay.isAdded) {
            val overlayBinding = overlay.binding
            if (overlayBinding != null) {
                addIncomingMessage(messageModel, overlayBinding.rvMessages, overlay.messageAdapter)
            }
        }
    }

    /**
     * The view model is told about the pin even when the message is not loaded; the row is only
     * updated when it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSocketPinnedMessageEvent(messageModel: PinMessageModel) {
        messageAdapter?.let { adapter ->
            val index = adapter.messages.indexOfFirst { it.uuid == messageModel.messageUuid }
            messageModel.messageUuid?.let { viewModel.onMessagePinned(it) }
            if (index >= 0) {
                adapter.pinMessage(index, messageModel)
            }
        }
    }

    /**
     * Reactions that name no message leave the screen untouched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSocketReactionEvent(reaction: Reaction) {
        if (!updateReaction(reaction, messageAdapter)) {
            return
        }
        updateEmptyState()
    }

    /**
     * Same pattern as pinning: the view model always hears of it, and the row is updated only if
     * loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSocketUnPinnedMessageEvent(messageModel: UnPinMessageModel) {
        messageAdapter?.let { adapter ->
            val index = adapter.messages.indexOfFirst { it.uuid == messageModel.messageUuid }
            messageModel.messageUuid?.let { viewModel.onMessageUnpinned(it) }
            if (index >= 0) {
                adapter.unpinMessage(index, messageModel)
            }
        }
    }

    /**
     * In reply mode with a thread open, only the thread rows are updated; otherwise the main list
     * is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserBlockUnBlock(blockUnBlockUser: BlockUnBlockUser) {
        if (!blockUnBlockUser.message?.uuid.isNullOrEmpty()) {
            if (isReplyMode) {
                val replies = replyAdapter
                if (replies != null) {
                    val index = replies.messages.indexOfFirst {
                        it.uuid == blockUnBlockUser.message?.uuid
                    }
                    if (index >= 0) {
                        replies.updateBlockedState(index, blockUnBlockUser.isBlocked)
                    }
                    return
                }
            }
            messageAdapter?.let { adapter ->
                val index = adapter.messages.indexOfFirst {
                    it.uuid == blockUnBlockUser.message?.uuid
                }
                if (index >= 0) {
                    adapter.updateBlockedState(index, blockUnBlockUser.isBlocked)
                }
            }
        }
    }

    /**
     * The emoji provider is installed before setupEmojiPopup builds the popup. The arguments set
     * by newInstance are read before the lists are set up, so the adapter gets the blocked-user
     * list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EmojiManager.install(GoogleEmojiProvider())
        ChannelStore.setChatOpen(true)
        // The guard keeps a second view creation from registering twice, since registration lasts
        // until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        entity = arguments?.getParcelable("ENTITY")
        channel = arguments?.getParcelable("CHANNEL")
        blockedUserList = arguments?.getParcelable("BLOCKED_USER_LIST")
        pendingMessage = arguments?.getParcelable("MESSAGE")
        setupMessagesList()
        setupClickListeners()
        setupEmojiPopup()
        setupTextWatcher()
        updateInputState()
        setupKeyboardListener()
        setupAttachmentsList()
        fetchPinMessages()
        // The pinned banner follows the view model's pinnedCount for as long as this scope runs.
        lifecycleScope.launch {
            viewModel.pinnedCount.collect { PinnedBannerUpdater(this@MessageFragment).update(it) }
        }
    }

    /**
     * On API 33 and above only the image permission is asked for; below that, write storage is
     * also requested. A grant opens the audio or document picker.
     */
    fun requestStoragePermission(isAudio: Boolean) {
        (if (Build.VERSION.SDK_INT >= 33) {
            askPermissions(arrayOf(MediaPermissions.imagesPermission())) {
                if (isAudio) openAudioPicker() else openDocumentPicker()
            }
        } else {
            askPermissions(
                arrayOf(MediaPermissions.imagesPermission(), "android.permission.WRITE_EXTERNAL_STORAGE")
            ) {
                if (isAudio) openAudioPicker() else openDocumentPicker()
            }
        }).onDenied { e -> onStoragePermissionDenied(e) }
    }

    /**
     * Clicking an emoji sends it as a reaction to emojiTargetMessage rather than inserting it,
     * then closes the popup, clears the field and hides the keyboard.
     */
    fun setupEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(binding.rootLayout)
            .setOnEmojiClickListener(object : OnEmojiClickListener {
                override fun onEmojiClick(imageView: EmojiImageView, emoji: Emoji) {
                    Log.d(tag(), "onEmojiClick: ${emoji.unicode}")
                    if (!emoji.unicode.isNullOrEmpty()) {
                        SocketManager.addReaction(
                            EmojiParser.parseToAliases(emoji.unicode),
                            getChannelUuid(emojiTargetMessage),
                            emojiTargetMessage?.uuid,
                            EmojiParser.parseToHtmlHexadecimal(emoji.unicode)
                        )
                        emojiPopup.dismiss()
                        binding.edtChat.setText("")
                        hideKeyboard(requireActivity() as AppCompatActivity)
                        Log.d(tag(), "onEmojiClick: ${ChannelStore.getEmojiCode(emoji.unicode)}")
                        logReactionEvent(
                            emoji.unicode,
                            emojiTargetMessage?.uuid, "emoji_picker", "added"
                        )
                    }
                }
            })
            .build(binding.edtChat)
    }

    /** Who reacted to [message], per emoji. */
    fun openReactionSheet(message: MessageModel) {
        ReactionsDialogFragment.newInstance(message).show(childFragmentManager, "reactions_sheet")
    }

    /**
     * Uses the same sheet tag as the attachment chooser and the suggestions sheet.
     */
    fun openMessageActions(message: MessageModel) {
        val sheet = MessageActionsSheet.newInstance(message)
        sheet?.show(childFragmentManager, "tag_sheet_transaction_fragment")
    }

    /**
     * Safe to call with no player; afterwards mediaPlayer is null, which handleAudioPlayPause
     * reads as "nothing playing".
     */
    fun releaseMediaPlayer() {
        Log.d(TAG, "cleared: ")
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Kept in attachmentSheet so addAndUploadAttachment can dismiss it once a file is chosen.
     */
    fun openChooseAttachmentDialog() {
        Log.d(TAG, "openChooseAttachmentDialog: ")
        val sheet = AttachmentChooserDialog.newInstance()
        attachmentSheet = sheet
        sheet?.show(childFragmentManager, "tag_sheet_transaction_fragment")
    }

    /**
     * Returns a new list ordered by MessageDateComparator; the input is left unchanged.
     */
    fun sortPinnedMessages(pinnedMessages: List<MessageModel>): List<MessageModel> {
        return pinnedMessages.sortedWith(MessageDateComparator())
    }

    /**
     * The picked audio arrives in onAudioPicked through audioPickerLauncher.
     */
    fun openAudioPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "audio/*"
        audioPickerLauncher.launch(intent)
    }

    fun openDocumentPicker() {
        openDocuments()
    }

    /**
     * Resets the previously playing item's controls, releases any player, then prepares and starts
     * path on a fresh player synchronously. The seek bar max is set to the duration in
     * milliseconds. Any exception is printed and playback does not start.
     */
    fun playAudio(
        pos: Int,
        ibPlayPause: AppCompatImageButton,
        txtDuration: AppCompatTextView,
        audioSeekBar: AppCompatSeekBar,
        path: String,
        isFromCalling: Boolean = true
    ) {
        try {
            Log.d(TAG, "playAudio: $pos")
            this.audioSeekBar?.progress = 0
            audioPlayPauseButton?.setImageResource(R.drawable.ic_n_play)
            // When this call starts playback (isFromCalling), the previous item's label is reset
            // to its full duration, looked up through uploadAdapter at playingIndex.
            if (playingIndex >= 0 && isFromCalling) {
                audioDurationView?.let {
                    val activity = requireActivity() as AppCompatActivity
                    val previousPath = uploadAdapter?.getItems()?.get(playingIndex)?.path
                    it.text = formatSecondsToClock(
                        ChannelStore.getMediaDuration(activity, previousPath).toInt()
                    ).toString()
                }
            }
            this.audioSeekBar = audioSeekBar
            this.audioPlayPauseButton = ibPlayPause
            this.audioDurationView = txtDuration

            releaseMediaPlayer()
            playingIndex = pos

            if (mediaPlayer?.isPlaying == true) {
                releaseMediaPlayer()
                audioSeekBar.progress = 0
                isPlaybackPaused = true
                ibPlayPause.setImageResource(R.drawable.ic_n_play)
                Log.d(TAG, "already playing stopped: ")
            }

            if (!isPlaybackPaused) {
                if (mediaPlayer == null) {
                    Log.d(TAG, "new instance: ")
                    mediaPlayer = MediaPlayer()
                }

                mediaPlayer!!.setDataSource(path)
                ibPlayPause.setImageResource(R.drawable.ic_n_pause)
                mediaPlayer!!.prepare()
                mediaPlayer!!.isLooping = false
                audioSeekBar.max = mediaPlayer!!.duration
                mediaPlayer!!.start()
                // On completion the row returns to its idle state through onAudioCompleted.
                mediaPlayer!!.setOnCompletionListener {
                    onAudioCompleted(path, ibPlayPause)
                }
                startAudioTimer(txtDuration, audioSeekBar)
            }
            isPlaybackPaused = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * The bundle keys match those read in onViewCreated and handleNotificationExtras; message
         * becomes pendingMessage.
         */
        fun newInstance(
            entity: Entity?,
            channel: ChannelModel?,
            blockedUserList: BlockedUserList?,
            notificationExtras: Bundle?,
            message: MessageModel? = null
        ): MessageFragment {
            val messageFragment = MessageFragment()
            val args = Bundle()
            args.putParcelable("CHANNEL", channel)
            args.putParcelable("ENTITY", entity)
            args.putParcelable("BLOCKED_USER_LIST", blockedUserList)
            args.putBundle("NOTIFICATION_EXTRAS", notificationExtras)
            args.putParcelable("MESSAGE", message)
            messageFragment.arguments = args
            return messageFragment
        }
    }
}
