/*
 * Loads live class details for a course item over the network and publishes them as LiveData,
 * along with a loading flag the screen can observe. Callers start a load with fetchLiveClassDetail
 * and read the results through detail and loadingVisible.
 */
package app.chat2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galridex.reader.models.LiveClassResponse
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider

class LiveClassViewModel(application: Application) : AndroidViewModel(application) {
    private val isLoading = MutableLiveData(false)
    private val mutableDetail : MutableLiveData<LiveClassResponse?> = MutableLiveData()
    val detail: LiveData<LiveClassResponse?> get() = mutableDetail
    val loadingVisible: LiveData<Boolean> get() = isLoading

    fun fetchLiveClassDetail(courseId: String, itemId: String){
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so the flag is set before the call
            // suspends and is cleared as soon as it returns, whatever the outcome.
            isLoading.value = true
            val response = RetrofitProvider.getRetrofit().create(ApiInterface::class.java).fetchLiveClassDetail(courseId, itemId)
            isLoading.value = false
            when(response){
                is NetworkResponse.Success -> {
                    // Only a success replaces detail, which stays null until the first successful
                    // load.
                    mutableDetail.value = response.body!!
                }
                is NetworkResponse.Error -> {
                    // On an error response the loading flag is cleared and detail keeps its
                    // previous value.
                    isLoading.value = false
                }
            }
        }

    }
}
