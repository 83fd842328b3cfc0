/*
 * Fetches the detail of one live-class item of a course and exposes the response body as LiveData.
 * A failed request sets fetchFailed to true. Nothing here sets it back to false.
 */
package app.chat2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider

class LiveClassViewModel3(application: Application): AndroidViewModel(application) {

    private val fetchFailed = MutableLiveData<Boolean>(false)
    private val liveClassDetail = MutableLiveData<Any>()

    fun getLiveClassDetailLiveData(): LiveData<Any> = liveClassDetail
    fun getFetchFailedLiveData(): LiveData<Boolean> = fetchFailed

    fun fetchLiveClassDetail(courseId: String, itemId: String) {

        viewModelScope.launch {
            val apiService = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)

            when (val response = apiService.fetchLiveClassDetail(courseId, itemId)) {

                is NetworkResponse.Success -> {
                    // A Success with a null body throws at this line, inside the coroutine.
                    liveClassDetail.value = response.body!!
                }

                is NetworkResponse.Error -> {
                    fetchFailed.value = true
                }
            }
        }
    }

}
