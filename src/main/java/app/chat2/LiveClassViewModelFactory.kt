/*
 * Supplies a ViewModelProvider with a ChatViewModel built from the item, user, token, admin and
 * flag values captured at construction.
 */
package app.chat2

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LiveClassViewModelFactory(
    private val mItemId: String,
    private val userName: String,
    private val token: String,
    private val adminId: String,
    private val userId: String,
    private val enabled: Boolean,
    private val application: Application
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not consulted, so the unchecked cast assumes the caller asks for
        // ChatViewModel or one of its supertypes.
        return ChatViewModel(mItemId, userName, token, adminId, userId, enabled, application) as T
    }
}
