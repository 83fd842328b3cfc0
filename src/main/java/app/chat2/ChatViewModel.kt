/*
 * Runs a live chat for one item, stored under the Firestore document chats/{itemId}. Construction
 * loads the blocked-user list, starts the profanity-word fetch and starts filtering pinned
 * messages, and begins signing in with the custom token. When sign-in succeeds, it writes a
 * presence entry and attaches snapshot listeners for pinned messages, recent messages and the chat
 * document. Their results reach the UI through StateFlows. Outgoing messages must pass admin,
 * rate-limit, empty-text and profanity checks, and reactions are counted per emoji. The listeners
 * are removed when the model is cleared.
 */
package app.chat2

import android.app.Application
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.fragments.compose.ChatMessage
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import com.galridex.reader.utility.SessionUtility
import app.chat.extractUrls
import linkpreview.LinkPreviewData
import app.chat.LinkPreviewRequest
import net.brimeza.RetrofitProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The constructor isAdmin value only seeds the _isAdmin flow, and setAdmin can change it later;
 * userId is the sender id written on outgoing messages and reactions.
 */
class ChatViewModel(
    mItemId: String,
    private val userName: String,
    private val customToken: String?,
    private val adminId: String,
    private val userId: String,
    isAdmin: Boolean,
    application: Application
) : AndroidViewModel(application) {

    private val itemId: String = mItemId
    private val isAdminInit: Boolean = isAdmin
    /**
     * Holds the persisted blocked list, and is also one of the three inputs that
     * observePinnedMessages combines, so any change here re-filters the pinned messages.
     */
    private val blockedUserIdsState = MutableStateFlow<List<String>>(emptyList())
    val blockedUserIds: StateFlow<List<String>> = blockedUserIdsState.asStateFlow()
    private fun loadBlockedUsers() {
        val utility = SessionUtility.getInstance(getApplication<Application>().applicationContext)
       // Reads SessionUtility only once, at construction; after that, blockUser and unblockUser
       // keep this flow and the stored list in step.
       blockedUserIdsState.value = utility.blockedUserIds
    }
    /**
     * Rebuilds the list from SessionUtility rather than from the flow, so the stored list stays
     * the source. Blocking an id that is already present changes nothing. The parameter shadows
     * the userId property inside this method.
     */
    fun blockUser(userId: String) {
        val utility = SessionUtility.getInstance(getApplication<Application>().applicationContext)
        val currentList = utility.blockedUserIds.toMutableList()
        if (!currentList.contains(userId)) {
            currentList.add(userId)
            utility.setBlockedUserIds(currentList)
            blockedUserIdsState.value = currentList
        }
    }

    /**
     * Unblocking an id that is not in the list does nothing; otherwise the list is stored again
     * and republished.
     */
    fun unblockUser(userId: String) {
        val utility = SessionUtility.getInstance(getApplication<Application>().applicationContext)
        val currentList = utility.blockedUserIds.toMutableList()
        if (currentList.contains(userId)) {
            currentList.remove(userId)
            utility.setBlockedUserIds(currentList)
            blockedUserIdsState.value = currentList
        }
    }

    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    private val _recentMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val recentMessages: StateFlow<List<ChatMessage>> = _recentMessages.asStateFlow()

    private val _isAdmin = MutableStateFlow(isAdmin)
    val isAdmin: StateFlow<Boolean> = _isAdmin.asStateFlow()

    private val _chatEnabled = MutableStateFlow(true)
    val chatEnabled: StateFlow<Boolean> = _chatEnabled.asStateFlow()

    private val _isRateLimited = MutableStateFlow<Boolean>(false)
    val isRateLimited: StateFlow<Boolean> = _isRateLimited.asStateFlow()

    private val _unreadCount = MutableStateFlow(0)
    /**
     * Exposed as LiveData, converted from the StateFlow that listenForMessages and markAsRead
     * write.
     */
    val unreadCount: LiveData<Int> = _unreadCount.asLiveData()


    private val _visible = MutableStateFlow(true)
    val visible = _visible.asStateFlow()

    /**
     * Only markAsRead sets this. At 0, every dated message from another user counts as unread
     * until markAsRead is first called.
     */
    private var lastReadTime: Long = 0L     // messages newer than this count as unread

    private val _currentUserName = MutableStateFlow<String>("")
    val currentUserName = _currentUserName.asStateFlow()

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    /**
     * Despite its name, this holds only the pinned messages that pass the filter in
     * observePinnedMessages; recent messages are in recentMessages.
     */
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()
    /**
     * Holds the enriched pinned messages before the blocked and admin filter is applied;
     * listenForPinnedMessages writes it.
     */
    private val _pinnedSource = MutableStateFlow<List<ChatMessage>>(emptyList())

    private val _profanityWords = MutableStateFlow<List<String>>(emptyList())
    val profanityWords: StateFlow<List<String>> = _profanityWords.asStateFlow()

    /**
     * Holds the result of the most recent validateMessage call and starts as true; sendMessage
     * refuses to send while it is false.
     */
    private val _clean = MutableStateFlow(true)
    val clean = _clean.asStateFlow()

    private var messagesListener: ListenerRegistration? = null
    private var pinnedListener: ListenerRegistration? = null
    private var signInListener: ListenerRegistration? = null
    private var chatListener: ListenerRegistration? = null
    private var reactionListener: ListenerRegistration? = null

    private var startTimestamp = Timestamp.now()
    private var statusMessage: String = ""
    /**
     * listenForMessages reads this once, when it builds its Firestore query.
     */
    private val _messageLimit = MutableStateFlow<Long>(500L)
    val messageLimit = _messageLimit.asStateFlow()
    val messageInput: MutableState<String> = mutableStateOf("")
    /**
     * Maps each URL to its preview. The recent and pinned paths share it, and entries are never
     * removed, so a URL is fetched at most once per successful response.
     */
    private val linkPreviewCache = mutableMapOf<String, LinkPreviewData>()

    private val recentSendTimes = mutableListOf<Long>()
    private val rateWindowMillis = 60_000L // 1 minute
    /**
     * With these values, the 10th send within 60 seconds switches on rate limiting.
     */
    private val maxMessagesPerWindow = 10  // allow 10 messages/minute

    private var rateResetJob: Job? = null

    /**
     * Sign-in completes asynchronously, so the Firestore listeners are attached later, in
     * onAuthenticated, and not here.
     */
    init {
        loadBlockedUsers()
        signInWithToken()
        loadProfanityWords()
        observePinnedMessages()
        // The displayed user name comes from ApplicationLevel, separately from the userName
        // constructor argument that is written on messages.
        _currentUserName.value = ApplicationLevel.getInstance().userName
    }


    private fun observePinnedMessages() {

        viewModelScope.launch {
            // combine emits again whenever the pinned list, the blocked list or the admin flag
            // changes. It keeps pinned messages whose author is not blocked and, while in admin
            // mode, drops those whose uid equals userId. For example, with blocked ["u2"] and
            // admin true, messages from u2 and from this user are hidden.
            combine(_pinnedSource, blockedUserIdsState, _isAdmin) { messages, blockedList, isAdmin ->
                val filtered = messages.filter {
                    it.isPinned && !blockedList.contains(it.uid) &&
                            !(isAdmin && it.uid == userId)
                }
                filtered
            }.collect { filtered ->
                _messages.value = filtered
            }
        }
    }

    /**
     * Expects a JSON object with a "data" array of strings and lowercases each word. On a parse
     * failure or a network error, the previous list (empty at start) stays in place, so isClean
     * treats everything as clean.
     */
    fun loadProfanityWords() {
        viewModelScope.launch {
            val service = RetrofitProvider
                .getRetrofit().create(ApiInterface::class.java)
            val result = service.fetchProfanityWords()
            when (result) {
                is NetworkResponse.Success -> {
                    val json = result.body!! as String
                    try {
                        val jsonArray = JSONObject(json).getJSONArray("data")
                        val list = mutableListOf<String>()
                        for (i in 0 until jsonArray.length()) {
                            list.add(jsonArray.getString(i).lowercase())
                        }
                        _profanityWords.value = list
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                is NetworkResponse.Error<*> -> {
                }
            }
        }
    }

    private fun signInWithToken() {
        // With a null or empty token, no sign-in happens, so presence and the message listeners
        // are never set up.
        if (!customToken.isNullOrEmpty()) {
            auth.signInWithCustomToken(customToken!!)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        onAuthenticated()
                    } else {
                        task.exception!!.printStackTrace()
                    }
                }
        }
    }

    /**
     * Writes presence first, then attaches the three listeners; listenForReactions is attached
     * separately by the caller.
     */
    private fun onAuthenticated() {
        writeUserPresence()
        listenForPinnedMessages()
        listenForMessages()
        listenForChatDocument()
    }

    private fun writeUserPresence() {
        val userDoc = mapOf(
            "name" to userName,
            "lastSeenTime" to FieldValue.serverTimestamp()
        )
        // Writes to chats/{itemId}/users/{uid}. Merge keeps any other fields already on that user
        // document.
        firestore.collection("chats").document(itemId)
            .collection("users").document(auth.currentUser?.uid ?: "")
            .set(userDoc, SetOptions.merge())
    }

    private fun listenForChatDocument() {
        chatListener = firestore.collection("chats").document(itemId)
            .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
                if (error != null) return@addSnapshotListener
                // MetadataChanges.INCLUDE also delivers snapshots for local pending writes; these
                // are skipped, as are snapshots where the document does not exist.
                if (snapshot != null && !snapshot.metadata.hasPendingWrites() && snapshot.exists()) {
                    // A missing or non-boolean chatEnabled field counts as enabled. For example,
                    // {chatEnabled: "no"} gives true.
                    val enabled =
                        snapshot.data?.takeIf { it.containsKey("chatEnabled") }?.let {
                            it["chatEnabled"] as? Boolean
                        } ?: true
                    _chatEnabled.value = enabled
                }
            }
    }

    private fun listenForMessages() {
        // Fetches the newest messages first, up to messageLimit. Each snapshot is mapped here and
        // then enriched in a coroutine, because fetching link previews suspends.
        messagesListener = firestore.collection("chats").document(itemId)
            .collection("messages")
            .orderBy("date", Query.Direction.DESCENDING)
            .limit(_messageLimit.value)
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener

                val messages = snapshot?.documents?.mapNotNull { doc ->
                    doc.toObject(ChatMessage::class.java)?.apply { id = doc.id }
                } ?: emptyList()

                viewModelScope.launch {
                    // isMine is true when adminId matches either the document id or the sender
                    // uid.
                    val updated = messages.map { m ->
                        m.copy(isMine = (adminId == m.id || adminId == m.uid), deleted = m.deleted)
                    }
                    // calculate new unread messages
                    val unread = updated.count {
                        // Messages without a date get time 0, so they never count as unread. For
                        // example, with lastReadTime 1000, a message from another user at 1500
                        // counts, one at 900 does not, and one from this user never does.
                        val ts = it.date?.toDate()?.time ?: 0L
                        ts > lastReadTime && it.uid != userId
                    }
                    _unreadCount.value = unread

                    val enriched = updated.map { msg ->
                        val urls = extractUrls(msg.txt)
                        if (urls.isNotEmpty()) {
                            // Previews are fetched one message at a time on the IO dispatcher;
                            // cached URLs cost no network call.
                            msg.copy(linkPreviews = fetchLinkPreviews(urls))
                        } else msg
                    }
                    // Reversed to oldest first, because the query returns newest first; markAsRead
                    // relies on the last element being the newest.
                    _recentMessages.value = enriched.reversed()
                }
            }
    }

    private fun listenForPinnedMessages() {
        // This query has no limit, so every pinned message is included, even ones older than the
        // recent-message window.
        pinnedListener = firestore.collection("chats")
            .document(itemId)
            .collection("messages")
            .whereEqualTo("isPinned", true)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e("ChatViewModel", "Error fetching pinned messages: ${error.message}")
                    return@addSnapshotListener
                }

                val pinnedList = snapshot?.documents?.mapNotNull { doc ->
                    doc.toObject(ChatMessage::class.java)?.apply { id = doc.id }
                } ?: emptyList()

                viewModelScope.launch {
                    val enriched = pinnedList.map { msg ->
                        val urls = extractUrls(msg.txt)
                        if (urls.isNotEmpty()) {
                            val previews = requestLinkPreviews(urls)
                            msg.copy(
                                isMine = (adminId == msg.id || adminId == msg.uid),
                                deleted = msg.deleted,
                                linkPreviews = previews
                            )
                        } else {
                            msg.copy(isMine = (adminId == msg.id || adminId == msg.uid), deleted = msg.deleted)
                        }
                    }
                    // The newest-modified pinned message comes first; the combine in
                    // observePinnedMessages then filters this list.
                    _pinnedSource.value = enriched.sortedByDescending { it.lastModified }
                }
                // This logs the raw count straight away, before the enrichment coroutine has
                // finished.
                Log.d("ChatViewModel", "Pinned messages: ${pinnedList.size}")
            }
    }

    private suspend fun fetchLinkPreviews(urls: List<String>): List<LinkPreviewData> =
        withContext(Dispatchers.IO) { requestLinkPreviews(urls) }

    /**
     * Sends a single request for the URLs that are not cached yet and stores each returned preview
     * under its url. It then answers from the cache in input order, skipping any URL with no
     * preview. For example, with [a, b] and a already cached, only b is requested; if that request
     * fails, the result is just a's preview.
     */
    suspend fun requestLinkPreviews(urls: List<String>): List<LinkPreviewData> {
        val uncached = urls.filterNot { linkPreviewCache.containsKey(it) }
        if (uncached.isNotEmpty()) {
            val service = RetrofitProvider
                .getRetrofit().create(ApiInterface::class.java)
            val result = service.getLinkPreviews(LinkPreviewRequest(uncached))

            if (result is NetworkResponse.Success) {
                result.body?.forEach {
                    linkPreviewCache[it.url] = LinkPreviewData(
                        url = it.url,
                        title = it.title,
                        description = it.description,
                        image = it.image
                    )
                }
            } else {
                Log.e("FetchLinkPreviews", "Failed to fetch link previews: $result")
            }
        }
        return urls.mapNotNull { linkPreviewCache[it] }
    }

    /**
     * The first snapshot only records the current count for each label, so existing reactions do
     * not replay. After that, each changed document fires the callback once per increase. For
     * example, a count going from 3 to 5 calls onEmojiReceived twice. A decrease updates the
     * stored count silently, and a document with no emoji string is skipped without updating it.
     */
    fun listenForReactions(onEmojiReceived: (String) -> Unit) {
        val reactionDoc = firestore.collection("chats").document(itemId).collection("reaction")
        val lastCounts = mutableMapOf<String, Long>()
        var initialLoad = true

        reactionListener = reactionDoc.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e("ChatViewModel", "Listen for emoji reactions failed.", error)
                return@addSnapshotListener
            }

            if (initialLoad) {
                snapshot?.documents?.forEach { doc ->
                    lastCounts[doc.id] = doc.data?.get("count") as? Long ?: 0L
                }
                initialLoad = false
            } else {
                snapshot?.documentChanges?.forEach { change: DocumentChange ->
                    val doc = change.document
                    val label = doc.id
                    val newCount = doc.data["count"] as? Long ?: 0L
                    val emoji = doc.data["emoji"] as? String ?: return@forEach
                    val prevCount = lastCounts[label] ?: 0L
                    val diff = newCount - prevCount

                    if (diff > 0) {
                        repeat(diff.toInt()) {
                            onEmojiReceived(emoji)
                        }
                    }
                    lastCounts[label] = newCount
                }
            }
        }
    }

    /**
     * Looks up the emoji in emojiTypes; "unknown" marks an emoji that is not listed, and
     * sendReaction treats it as a reason to stop.
     */
    private fun getEmojiLabel(selectedEmoji: String): String {
        return emojiTypes
            .find { it.emoji == selectedEmoji }?.label
            ?: "unknown"
    }

    /**
     * recentMessages is ordered oldest first, so lastOrNull returns the newest message. The
     * current time is used when there are no messages or the newest has no date.
     */
    fun markAsRead() {
        // timestamp of the newest message, or the current time
        val last = _recentMessages.value.lastOrNull()?.date?.toDate()?.time
        lastReadTime = last ?: System.currentTimeMillis()

        _unreadCount.value = 0
        Log.d("ChatViewModel", "Unread message count reset.")
    }


    /**
     * Makes two writes. The first is a merged increment on reaction/{label}, which
     * listenForReactions turns into callbacks. The second appends an event with the sender and a
     * server timestamp to reactionsStream.
     */
    fun sendReaction(selectedEmoji: String) {
        val label = getEmojiLabel(selectedEmoji)

        if (label == "unknown") return

        val chatDoc = firestore.collection("chats").document(itemId)

        // Increment emoji count
        chatDoc.collection("reaction")
            .document(label)
            .set(
                mapOf(
                    "emoji" to selectedEmoji,
                    "count" to FieldValue.increment(1L)
                ),
                SetOptions.merge()
            )
            .addOnFailureListener { e ->
                Log.e("ChatViewModel", "Unable to update reaction count: ${e.message}")
            }

        // Add an entry to reactionsStream
        chatDoc.collection("reactionsStream").add(
            mapOf(
                "emoji" to selectedEmoji,
                "label" to label,
                "timestamp" to FieldValue.serverTimestamp(),
                "uid" to userId
            )
        ).addOnFailureListener { e ->
            Log.e("ChatViewModel", "Unable to send reaction: ${e.message}")
        }
    }


    fun sendMessage() {
        // Admins cannot send, and neither can a user while the rate limit is active.
        if (isAdmin.value || isRateLimited.value) return
        val message = messageInput.value.trim()
        // The clean flag comes from the last validateMessage call, so the UI must validate the
        // current input before calling this.
        if (message.isEmpty() || !_clean.value) return

        val messageDoc = mapOf(
            "date" to FieldValue.serverTimestamp(),
            "txt" to message,
            "uname" to userName,
            "uid" to userId
        )


        firestore.collection("chats").document(itemId)
            .collection("messages")
            .add(messageDoc).addOnSuccessListener {

                // Only a confirmed write counts toward the rate limit.
                recordMessageSent()
            }
            .addOnFailureListener { e ->
            }
        // The input is cleared as soon as the write is issued, without waiting for the result.
        messageInput.value = ""
    }

    // Drops send times outside the window and starts rate limiting once the limit is reached
    private fun recordMessageSent() {
        val now = System.currentTimeMillis()
        // Drops send times older than 60 seconds first. For example, if 9 sends happened within
        // the last minute, this send makes 10 and switches the limit on.
        recentSendTimes.removeAll { it < now - rateWindowMillis }
        recentSendTimes.add(now)
        if (recentSendTimes.size >= maxMessagesPerWindow && !_isRateLimited.value) {
            _isRateLimited.value = true
            scheduleRateLimitReset()
        }
    }

    /**
     * Replaces any pending reset. After a full window, it lifts the limit and prunes send times
     * that have expired.
     */
    private fun scheduleRateLimitReset() {
        rateResetJob?.cancel()
        rateResetJob = viewModelScope.launch {
            delay(rateWindowMillis)
            _isRateLimited.value = false
            val now = System.currentTimeMillis()
            recentSendTimes.removeAll { it < now - rateWindowMillis }
        }
    }

    // True when the text contains none of the profanity words as a whole word
    private fun isClean(text: String): Boolean {
        // Until the word list has loaded, or if it fails to load, every text counts as clean.
        if (_profanityWords.value.isEmpty()) return true
        // The words are joined into one alternation between word boundaries; for example "foo" and
        // "bar" give \b(foo|bar)\b. Each word is escaped, so any regex characters in it match
        // literally.
        return !Regex(
            "\\b(" + _profanityWords.value.joinToString("|") { Regex.escape(it) } + ")\\b",
            RegexOption.IGNORE_CASE
        ).containsMatchIn(text)
    }

    fun validateMessage(message: String) {
        viewModelScope.launch {
            // Stores the result where sendMessage reads it; the check is run inside
            // viewModelScope.
            _clean.value = isClean(message)
        }
    }

    /**
     * This only affects a listener attached after the call.
     */
    fun setMessageLimit(limit: Long) {
        _messageLimit.value = limit
    }


    fun setAdmin(value: Boolean) {
        _isAdmin.value = value
    }

    fun setVisible(value: Boolean) {
        _visible.value = value
    }

    /**
     * Detaches every Firestore listener and cancels any pending rate-limit reset when the view
     * model is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        removeListeners()
        rateResetJob?.cancel()
    }

    /**
     * Each registration is null until its listener has been attached, so the safe calls skip
     * listeners that were never started.
     */
    fun removeListeners() {
        messagesListener?.remove()
        pinnedListener?.remove()
        signInListener?.remove()
        chatListener?.remove()
        reactionListener?.remove()
    }
}
