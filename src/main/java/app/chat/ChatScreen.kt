/*
 * Renders a private chat screen for a PrivateChatViewModel by collecting its flows as Compose
 * state and laying out a host label, an optional pinned bar, the message list and an input area. A
 * snapshotFlow over the list's scroll position decides whether the user is near the bottom, and
 * that drives scrolledUp, the scroll-to-bottom and new-message buttons, and calls to markRoomSeen.
 * One effect jumps to the last message once on first load, and another raises the new-message
 * indicator when the message count changes while scrolled up. Typing writes draftMessage and calls
 * checkProfanity, and sending calls sendMessage and then animates to the end.
 */
package app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galridex.reader.R
import app.chat2.PrivateChatViewModel
import kotlinx.coroutines.launch
import unnamed.MessageInputBar

@Composable
fun ChatScreen(viewModel: PrivateChatViewModel) {
    // Each collectAsState value recomposes the screen whenever its flow emits, so the branches
    // below always reflect the model's latest values.
    val profanity      by viewModel.hasProfanityFlow.collectAsState()
    val messages       by viewModel.messagesFlow.collectAsState()
    // Reads draftMessage as state, so edits written back through draftMessage.value in
    // onMessageTextChanged flow back into the input bar on the next recomposition.
    val inputText      by remember { viewModel.draftMessage }
    val sending        by viewModel.sendingFlow.collectAsState()
    val checkingRoom   by viewModel.checkingRoomFlow.collectAsState()
    val enabled        by viewModel.enabledFlow.collectAsState()
    val adminId        by viewModel.adminIdFlow.collectAsState()
    val pinnedMessages by viewModel.userListFlow.collectAsState()

    // Stays true only until the first successful jump to the last message.
    var initialScrollPending    by remember { mutableStateOf(true) }

    // This state is shared by the scroll observer, the initial jump and every scroll-to-bottom
    // action, so all of them act on the same main list.
    val lazyListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // The new-message indicator and the scroll-to-bottom button are separate flags because only
    // the scroll observer clears both, while the message-count effect sets just the indicator.
    var showNewMessageIndicator by remember { mutableStateOf(false) }
    var showScrollToBottom      by remember { mutableStateOf(false) }
    var scrolledUp              by remember { mutableStateOf(false) }
    var pinnedVisible           by remember { mutableStateOf(false) }

    val focusManager = LocalFocusManager.current

    LaunchedEffect(lazyListState) {
        // The flow re-emits on every change of first index or offset, so the bottom check runs
        // during normal scrolling too, not just on new messages.
        snapshotFlow { lazyListState.firstVisibleItemIndex to lazyListState.firstVisibleItemScrollOffset }
            .collect { (firstVisibleIndex, _) ->
                // Being within five items of the end counts as being at the bottom.
                val lastVisibleIndex = lazyListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: firstVisibleIndex
                // With five items or fewer the right side is zero or negative, so any position
                // counts as bottom, for example 3 items gives 3 - 5 = -2.
                if (lastVisibleIndex >= lazyListState.layoutInfo.totalItemsCount - 5) {
                    scrolledUp = false
                    showScrollToBottom = false
                    showNewMessageIndicator = false
                    // Called on every emission while at the bottom, so the room is marked seen
                    // again each time the user scrolls within the last items.
                    viewModel.markRoomSeen()
                } else {
                    // Example with 40 items: a last visible index of 34 or lower counts as
                    // scrolled up, and 35 or higher counts as bottom.
                    scrolledUp = true
                    showScrollToBottom = true
                }
            }
    }

    // Scrolls at most once. The key changes to false right after, so later recompositions never
    // scroll again. If messages are still empty on the first pass, it waits until they arrive.
    LaunchedEffect(initialScrollPending, messages.isNotEmpty()) {
        if (initialScrollPending) {
            if (messages.isNotEmpty()) {
                lazyListState.scrollToItem(messages.size - 1)
                initialScrollPending = false
            }
        }
    }

    // Keyed on the count, so any change in size while scrolled up raises the indicator; at the
    // bottom the observer clears it instead.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty() && scrolledUp) {
            showNewMessageIndicator = true
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF18181A))
            .border(1.dp, Color(0xFF393F41))
            .pointerInput(Unit) {
                // A tap anywhere in the outer box clears focus from the input bar.
                detectTapGestures(onTap = { focusManager.clearFocus() })
            }
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            HostLabel()

            // The bar stays visible while the pinned view is open even if the pinned list becomes
            // empty, so the user can still close it.
            if (pinnedVisible || pinnedMessages.isNotEmpty()) {
                // The bar renders while there are pinned messages or the pinned view is open.
                // Toggling from the bar opens and closes the pinned view.
                PinnedMessagesBar(pinMessages = pinnedMessages, isExpanded = pinnedVisible, onTogglePinnedMessages = { pinnedVisible = !pinnedVisible })
            }

            Divider(modifier = Modifier.fillMaxWidth(), color = Color(0xFF393F41), thickness = 1.dp)

            Box(modifier = Modifier.weight(1f)) {
                if (pinnedVisible) {
                    // The pinned list gets its own remembered scroll state inside this branch, so
                    // the main list's position and its observer are untouched, and the pinned
                    // position is dropped when the view closes.
                    MessageList(messages = pinnedMessages, modifier = Modifier.fillMaxSize(), lazyListState = rememberLazyListState(), isOwnMessage = true)
                } else if (messages.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize().padding(8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "This conversation is just between the host and you.",
                            style = TextStyle(
                                color = Color.Gray,
                                fontSize = 12.sp,
                                fontWeight = FontWeight(500),
                                fontFamily = FontFamily(Font(R.font.manrope_regular))
                            )
                        )
                    }
                } else {
                    MessageList(messages = messages, modifier = Modifier.fillMaxSize(), lazyListState = lazyListState, isOwnMessage = true)

                    // The new-message button takes precedence over the plain scroll button when
                    // both flags are set.
                    if (showNewMessageIndicator) {
                        NewMessageButton(
                            onClick = {
                                coroutineScope.launch {
                                    // Guards against scrolling to index -1 when the list is empty.
                                    if (messages.isNotEmpty()) {
                                        lazyListState.animateScrollToItem(messages.size - 1)
                                    }
                                }
                                showNewMessageIndicator = false
                                viewModel.markRoomSeen()
                            },
                            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp)
                        )
                    } else if (showScrollToBottom) {
                        ActionButton(
                            onClick = {
                                coroutineScope.launch {
                                    if (messages.isNotEmpty()) {
                                        lazyListState.animateScrollToItem(messages.size - 1)
                                    }
                                }
                            },
                            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp)
                        )
                    }
                }
            }

            Divider(modifier = Modifier.fillMaxWidth(), color = Color(0xFF393F41), thickness = 1.dp)

            if (enabled) {
                // Order matters: sending is checked before checkingRoom, and the input bar shows
                // only when neither is true.
                when {
                    sending -> showStatusNotice()
                    checkingRoom -> showRateLimitNotice()
                    else -> {
                        MessageInputBar(
                            messageText = inputText,
                            enabled = profanity && !inputText.isBlank() && !sending && !checkingRoom,
                            onMessageTextChanged = {
                                viewModel.draftMessage.value = it
                                viewModel.checkProfanity(it)
                            },
                            onSendClicked = {
                                viewModel.sendMessage()
                                coroutineScope.launch {
                                    if (messages.isNotEmpty()) {
                                        lazyListState.animateScrollToItem(messages.size - 1)
                                    }
                                }
                            },
                            onEmojiSelected = {},
                            sendButtonEnabled = true,
                        )
                    }
                }
            } else {
                // When the model reports the chat as not enabled, the admin notice replaces the
                // input area entirely.
                showAdminNotice()
            }

            // This notice is shown below whichever input area is active, including the admin
            // notice, whenever profanity is false.
            if (!profanity) {
                Spacer(modifier = Modifier.height(8.dp))
                showRateLimitNotice(reason = "Please adjust your message to remove any inappropriate language.")
            }
        }
    }
}
