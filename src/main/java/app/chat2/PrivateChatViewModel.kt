package app.chat2

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.chapter.toChatMessage
import com.galridex.reader.fragments.compose.ChatMessage
import com.galridex.reader.fragments.compose.PrivateChatMessage
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider
import org.json.JSONObject

/**
 * Private chat between the learner and the class host, on the class's chat store (signed in with
 * the class's chat token): the room chats/{itemId}/privateChats/{userId} and its messages. Holds
 * whether it is open, how many messages a page holds and how many are unread, the draft and its
 * profanity check, and marks the host's messages seen.
 */
class PrivateChatViewModel(
    val itemId: String,
    val userId: String,
    val userName: String,
    val chatToken: String,
    val adminId: String
) : ViewModel() {

    private val firestore = FirebaseFirestore.getInstance()
    private val room get() = firestore.collection("chats").document(itemId).collection("privateChats").document(userId)
    private var messagesListener: ListenerRegistration? = null

    private val _pageSize = MutableStateFlow(100L)
    val pageSizeFlow: StateFlow<Long> = _pageSize.asStateFlow()

    private val _enabled = MutableStateFlow(true)
    val enabledFlow: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: LiveData<Int> = _unreadCount.asLiveData()

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messagesFlow: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    /** The pinned messages of the room (the host pins none in a private chat). */
    val userListFlow: StateFlow<List<ChatMessage>> = MutableStateFlow<List<ChatMessage>>(emptyList()).asStateFlow()

    val adminIdFlow: StateFlow<String> = MutableStateFlow(adminId).asStateFlow()

    /** True while the room is being opened (signing in, creating the room). */
    private val _checkingRoom = MutableStateFlow(true)
    val checkingRoomFlow: StateFlow<Boolean> = _checkingRoom.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sendingFlow: StateFlow<Boolean> = _sending.asStateFlow()

    /** True while the draft holds no profane word. */
    private val _clean = MutableStateFlow(true)
    val hasProfanityFlow: StateFlow<Boolean> = _clean.asStateFlow()

    val draftMessage: MutableState<String> = mutableStateOf("")

    private var profanityWords: List<String> = emptyList()
    private var unreadIds: List<String> = emptyList()

    init {
        loadProfanityWords()
        if (chatToken.isNotEmpty()) {
            FirebaseAuth.getInstance().signInWithCustomToken(chatToken).addOnCompleteListener { task ->
                if (task.isSuccessful) openRoom()
            }
        }
    }

    private fun openRoom() {
        room.set(mapOf("userId" to userId, "userName" to userName, "adminId" to adminId), SetOptions.merge())
        _checkingRoom.value = false
        listenForMessages()
    }

    private fun listenForMessages() {
        messagesListener?.remove()
        messagesListener = room.collection("messages")
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .limit(_pageSize.value)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                val docs = snapshot.documents.mapNotNull { doc -> doc.toObject(PrivateChatMessage::class.java)?.let { doc.id to it } }
                unreadIds = docs.filter { (_, m) -> m.sender != userId && !m.isRead }.map { it.first }
                _unreadCount.value = unreadIds.size
                _messages.value = docs.map { (id, m) -> m.toChatMessage().copy(id = id, isMine = m.sender == adminId) }
            }
    }

    private fun loadProfanityWords() {
        viewModelScope.launch {
            val result = RetrofitProvider.getRetrofit().create(ApiInterface::class.java).fetchProfanityWords()
            if (result is NetworkResponse.Success) {
                val words = runCatching { JSONObject(result.body as String).getJSONArray("data") }.getOrNull() ?: return@launch
                profanityWords = (0 until words.length()).map { words.getString(it).lowercase() }
            }
        }
    }

    /** Checks the draft against the school's profanity words (whole words, any case). */
    fun checkProfanity(text: String) {
        _clean.value = profanityWords.isEmpty() ||
            !Regex("\\b(" + profanityWords.joinToString("|") { Regex.escape(it) } + ")\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)
    }

    /** Sends the draft to the host, unless it is blank, profane or chat is off. */
    fun sendMessage() {
        val text = draftMessage.value.trim()
        if (text.isEmpty() || !_clean.value || !_enabled.value || _checkingRoom.value) return
        _sending.value = true
        room.collection("messages").add(
            mapOf("timestamp" to FieldValue.serverTimestamp(), "message" to text, "senderName" to userName, "sender" to userId, "isRead" to false)
        ).addOnCompleteListener { _sending.value = false }
        draftMessage.value = ""
    }

    /** Marks the host's unread messages as read. */
    fun markRoomSeen() {
        if (unreadIds.isEmpty()) return
        unreadIds.forEach { room.collection("messages").document(it).set(mapOf("isRead" to true), SetOptions.merge()) }
        room.set(mapOf("seenByUser" to FieldValue.serverTimestamp()), SetOptions.merge())
    }

    fun setPageSize(size: Long) {
        _pageSize.value = size
        if (messagesListener != null) listenForMessages()
    }

    fun setEnabled(enabled: Boolean) {
        _enabled.value = enabled
    }

    override fun onCleared() {
        messagesListener?.remove()
    }
}

/** Builds PrivateChatViewModel for one live class and user. */
class PrivateChatViewModelFactory(
    private val itemId: String,
    private val userId: String,
    private val userName: String,
    private val chatToken: String,
    private val adminId: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PrivateChatViewModel(itemId, userId, userName, chatToken, adminId) as T
}
