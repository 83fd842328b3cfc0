/*
 * Shows chat messages in a vertically scrolling lazy list, laid out top to bottom and not
 * reversed, with the scroll position kept in the caller's LazyListState. Every row is drawn by
 * ChatMessageRow with the same isOwnMessage flag and currentUserId.
 */
package app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galridex.reader.fragments.compose.ChatMessage

@Composable
fun MessageList(
    messages: List<ChatMessage>,
    modifier: Modifier = Modifier,
    lazyListState: LazyListState,
    isOwnMessage: Boolean = false,
    currentUserId: String = ""
) {
    LazyColumn(
        modifier = modifier.fillMaxWidth().padding(8.dp),
        state = lazyListState,
        reverseLayout = false,
        verticalArrangement = Arrangement.Top
    ) {
        // No key is given, so rows are tracked by their position in the list.
        items(messages) { message ->
            ChatMessageRow(message, isOwnMessage, currentUserId)
        }
    }
}
