/*
 * Holds a ViewModelStore that is not tied to any activity lifecycle. get() returns the shared
 * holder, and clear() empties the store and drops the holder, so the next get() starts fresh.
 */
package com.galridex.reader.utility

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

// Lazily created singleton that owns a shared ViewModelStore
class ViewModelStoreHolder private constructor() : ViewModelStoreOwner {

    private val store = ViewModelStore()

    override val viewModelStore: ViewModelStore
        get() = store

    companion object {
        @Volatile
        private var instance: ViewModelStoreHolder? = null

        fun clear() {
            instance?.viewModelStore?.clear()
            instance=null
        }

        fun get(): ViewModelStoreHolder {
            // Double-checked locking; @Volatile makes a holder published inside the lock visible
            // to unlocked reads.
            return instance ?: synchronized(this) {
                instance ?: ViewModelStoreHolder().also { instance = it }
            }
        }
    }
}
