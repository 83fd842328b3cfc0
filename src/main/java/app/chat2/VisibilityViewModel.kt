/*
 * Fetches two things from the secondary Retrofit client: which bot detail to show for a visibility
 * type, and a scene URL. Both are published through LiveData for the screen. Each loader runs in
 * viewModelScope, puts the server's message into errorMessage on failure, and leaves earlier
 * values untouched. A pending URL is kept in a plain field for the caller to store and read back.
 */
package app.chat2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galridex.reader.models.BotDetail
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider
import livedata.SingleLiveEvent

class VisibilityViewModel(application: Application) : AndroidViewModel(application) {
    private val _loggedInDetail = SingleLiveEvent<BotDetail>()
    val loggedInDetail: LiveData<BotDetail> = _loggedInDetail
    private val _loggedOutDetail = SingleLiveEvent<BotDetail>()
    val loggedOutDetail: LiveData<BotDetail> = _loggedOutDetail
    private val _sceneUrl = SingleLiveEvent<String>()
    val sceneUrl: LiveData<String> = _sceneUrl
    private val _errorMessage = MutableLiveData("")
    val errorMessage: LiveData<String> = _errorMessage

    /**
     * This field is not observable; getPendingUrl returns the last value set, or an empty string
     * if none was set.
     */
    private var _pendingUrl: String = ""

    // Never read or written after initialization
    private var lastVisibilityType: String = ""

    fun setPendingUrl(url: String) {
        _pendingUrl = url
    }

    fun getPendingUrl(): String = _pendingUrl

    fun loadVisibility(visibilityType: String, loggedIn: Boolean) {
        viewModelScope.launch {
            val service: ApiInterface =
                RetrofitProvider.getSecondaryRetrofit().create(ApiInterface::class.java)
            // loggedIn picks the mapping entry: androidLoggedIn when true and androidLoggedOut
            // when false. If the data or the mapping entry is missing, nothing is published.
            when (val response = service.fetchGraphyAiUrl(visibilityType)) {
                // Both login states publish to the same detail stream
                is NetworkResponse.Success -> if (loggedIn) {
                    // A Success with a null body throws here, because the body is asserted
                    // non-null.
                    response.body!!.data?.visibilityMapping?.androidLoggedIn?.let {
                        _loggedInDetail.value = it
                    }
                } else {
                    response.body!!.data?.visibilityMapping?.androidLoggedOut?.let {
                        _loggedInDetail.value = it
                    }
                }

                is NetworkResponse.Error -> response.body?.message?.let {
                    _errorMessage.value = it
                }
            }
        }
    }

    fun loadSceneUrl() {
        viewModelScope.launch {
            val service: ApiInterface =
                RetrofitProvider.getSecondaryRetrofit().create(ApiInterface::class.java)
            when (val response = service.fetchSceneUrl()) {
                is NetworkResponse.Success -> response.body!!.scenesUrl?.let {
                    _sceneUrl.value = it
                }

                is NetworkResponse.Error -> response.body?.message?.let {
                    _errorMessage.value = it
                }
            }
        }
    }
}
