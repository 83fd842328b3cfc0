/*
 * Requests an OTP for the given login action and reports the outcome on one of two LiveData
 * streams: verifiedData receives true on success, and errorData receives the server's message
 * otherwise.
 */
package app.chat2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.galridex.reader.retrofit.NetworkResponse
import livedata.SingleLiveEvent
import data.remote.LoginAction
import data.remote.UserApiService
import kotlinx.coroutines.launch
import com.galridex.reader.onboarding.mvi.VerifyEmailPhone
import com.galridex.reader.retrofit.ApiError

class VerifyEmailPhoneViewModel(application: Application) : AndroidViewModel(application) {

    private val _verifiedData = SingleLiveEvent<Any?>()

    val verifiedData: LiveData<Any?>
        get() = _verifiedData

    private val _errorData = SingleLiveEvent<Any?>()

    val errorData: LiveData<Any?>
        get() = _errorData

    fun verifyEmailPhone(viewEvent: LoginAction.RequestOtp) {
        viewModelScope.launch {
            when (val result = UserApiService.INSTANCE.sendOtpPhoneLogin(viewEvent) as NetworkResponse<VerifyEmailPhone, ApiError>) {
                is NetworkResponse.Success -> {
                    val response = result.body
                    // A successful call whose body is null, or whose success flag is false or
                    // null, goes to errorData with the body's message, or null.
                    if (response?.success == true) {
                        _verifiedData.value = true
                    } else {
                        _errorData.value = response?.message
                    }
                }

                is NetworkResponse.Error -> {
                    // On an error response, errorData gets the error body's message, or null when
                    // there is no body.
                    _errorData.value = result.body?.message
                }
            }
        }
    }
}
