/*
 * Holds three independent visibility flags for a progress screen: loading, completed and failed.
 * setLoading can switch loading either way, while markCompleted and markFailed only ever set their
 * flag to true, so nothing here resets them.
 */
package app.chat2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class ProgressViewModel(application: Application) : AndroidViewModel(application) {

    private val _isLoadingVisible = MutableLiveData(false)
    private val isCompletedVisible = MutableLiveData(false)
    private val isFailedVisible = MutableLiveData(false)
    val isLoadingVisible: LiveData<Boolean> get() = _isLoadingVisible
    val isFailed: LiveData<Boolean> get() = isFailedVisible
    val isCompleted: LiveData<Boolean> get() = isCompletedVisible
    fun setLoading(isLoading: Boolean){
        _isLoadingVisible.value = isLoading
    }

    fun markCompleted() {
        isCompletedVisible.value = true
    }

    fun markFailed(){
        isFailedVisible.value = true
    }
}
