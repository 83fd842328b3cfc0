/*
 * Provides one process-wide ViewModelStoreOwner, so ViewModels obtained through it are shared by
 * every caller until clearInstance discards them.
 */
package app.community.media

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class SharedViewModelStore private constructor() : ViewModelStoreOwner {

    override val viewModelStore: ViewModelStore = ViewModelStore()

    companion object {
        @Volatile
        private var instance: SharedViewModelStore? = null

        fun clearInstance() {
            // Clearing lets each held ViewModel release its resources; the next getInstance builds
            // a new, empty store.
            instance?.viewModelStore?.clear()
            instance = null
        }

        fun getInstance(): SharedViewModelStore {
            var sharedViewModelStore = instance
            if (sharedViewModelStore == null) {
                // The second read inside the lock stops two threads from each creating an
                // instance.
                synchronized(this) {
                    sharedViewModelStore = instance
                    if (sharedViewModelStore == null) {
                        val created = SharedViewModelStore()
                        instance = created
                        sharedViewModelStore = created
                    }
                }
            }
            return sharedViewModelStore!!
        }
    }
}
