package app.chat2

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Private chat between the learner and the class host: whether it is open, how many messages a page
 * holds and how many are unread.
 */
class ChatViewModel2(
    val itemId: String,
    val userId: String,
    val userName: String,
    val chatToken: String,
    val adminId: String
) : ViewModel() {

    private val _pageSize = MutableStateFlow(100L)
    val pageSizeFlow: StateFlow<Long> = _pageSize.asStateFlow()

    private val _enabled = MutableStateFlow(true)
    val enabledFlow: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: LiveData<Int> = _unreadCount.asLiveData()

    fun setPageSize(size: Long) {
        _pageSize.value = size
    }

    fun setEnabled(enabled: Boolean) {
        _enabled.value = enabled
    }
}

/** Builds ChatViewModel2 for one live class and user. */
class ChatViewModel2Factory(
    private val itemId: String,
    private val userId: String,
    private val userName: String,
    private val chatToken: String,
    private val adminId: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ChatViewModel2(itemId, userId, userName, chatToken, adminId) as T
}
