/*
 * Collects the chat view model's flows as Compose state and lays out the chat. From top to bottom:
 * an optional pinned bar, the message list with floating reactions over it, then one bottom
 * element picked by priority from the notices and the input bar. Reactions come in through a
 * listener registered once per view model. Each new message scrolls the list to the end and marks
 * the chat read.
 */
package chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.chat.EmojiReaction
import app.chat.EmojiReactionRow
import app.chat.MessageList
import app.chat.PinnedMessagesBar
import app.chat.showAdminNotice
import app.chat.showRateLimitNotice
import app.chat.showStatusNotice
import app.chat2.ChatViewModel
import unnamed.MessageInputBar
import kotlin.random.Random

/**
 * The live class's group chat (ComposeHostFragment): the pinned bar, the messages of users who are
 * not blocked, reactions floating up, and the input, or a notice while chat is off (by the host, or
 * for this user) or the user sends too fast.
 */
@Composable
fun ChatContent(chatViewModel: ChatViewModel) {
    val messages by chatViewModel.recentMessages.collectAsState()
    val pinned by chatViewModel.messages.collectAsState()
    val blocked by chatViewModel.blockedUserIds.collectAsState()
    val chatEnabled by chatViewModel.chatEnabled.collectAsState()
    val visible by chatViewModel.visible.collectAsState()
    // When this value is true, the status notice replaces the input bar, unless chat is hidden or
    // off.
    val blockedForChat by chatViewModel.isAdmin.collectAsState()
    val rateLimited by chatViewModel.isRateLimited.collectAsState()
    val clean by chatViewModel.clean.collectAsState()
    // The state object itself is remembered, so reading input subscribes to messageInput and the
    // bar recomposes whenever its value is set.
    val input by remember { chatViewModel.messageInput }
    var pinnedOpen by remember { mutableStateOf(false) }
    // A snapshot list, so adding or removing a reaction recomposes the reaction row.
    val reactions = remember { mutableStateListOf<EmojiReaction>() }
    val listState = rememberLazyListState()

    // Keyed on the view model, so the listener is registered once per view model instance and not
    // on every recomposition.
    DisposableEffect(chatViewModel) {
        // Each reaction gets a random id and a random float offset from 0 up to 199. For example,
        // nextInt(0, 200) returning 57 gives 57f.
        chatViewModel.listenForReactions { emoji -> reactions.add(EmojiReaction(Random.nextInt(), emoji, Random.nextInt(0, 200).toFloat())) }
        onDispose { }
    }
    // Keyed on the count, so it reruns only when the number of messages changes. An update that
    // keeps the same count neither scrolls nor marks the chat read.
    LaunchedEffect(messages.size) {
        // size minus 1 is the last index, and the guard avoids scrolling to minus 1 on an empty
        // list. markAsRead still runs when the list is empty.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
        chatViewModel.markAsRead()
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF18181A))) {
        Column(Modifier.fillMaxSize()) {
            if (pinned.isNotEmpty()) {
                // The bar flips pinnedOpen, which switches the list below between pinned and
                // recent messages.
                PinnedMessagesBar(pinMessages = pinned, onTogglePinnedMessages = { pinnedOpen = !pinnedOpen }, isExpanded = pinnedOpen)
            }
            Box(Modifier.weight(1f)) {
                // Pinned messages are shown as they are. Only the recent list drops messages whose
                // uid is in the blocked set.
                MessageList(
                    messages = if (pinnedOpen) pinned else messages.filter { it.uid !in blocked },
                    modifier = Modifier.fillMaxSize(),
                    lazyListState = listState
                )
                // The reaction row is aligned bottom-end over the list and removes each reaction
                // from the shared list through the lambda.
                EmojiReactionRow(reactions, { reactions.remove(it) }, Modifier.align(Alignment.BottomEnd))
            }
            when {
                // The first true branch wins: hidden or disabled chat comes before the status
                // flag, which comes before rate limiting. For example, rateLimited and a disabled
                // chat together show the admin notice.
                !visible || !chatEnabled -> showAdminNotice()
                blockedForChat -> showStatusNotice()
                rateLimited -> showRateLimitNotice()
                else -> MessageInputBar(
                    messageText = input,
                    onMessageTextChanged = {
                        chatViewModel.messageInput.value = it
                        chatViewModel.validateMessage(it)
                    },
                    onSendClicked = { chatViewModel.sendMessage() },
                    onEmojiSelected = { chatViewModel.sendReaction(it) },
                    enabled = clean && input.isNotBlank()
                )
            }
            // This notice is shown in addition to the bottom element chosen above. The input bar
            // is enabled only when the text is clean and not blank, so an unclean message shows a
            // disabled bar together with this notice.
            if (!clean) showRateLimitNotice(reason = "Please adjust your message to remove any inappropriate language.")
        }
    }
}
