/*
 * Base Retrofit callback that passes successful responses to subclasses and reports failures as
 * ApiError. When retrying is enabled, network failures are enqueued again after a one-second
 * delay, up to three times. The first 401 instead logs in again with the stored credentials, saves
 * the new tokens in ApplicationLevel and enqueues a clone of the call. Because each retry reuses
 * this same instance, retryCount and tokenRefreshed are shared by every attempt of one request.
 */
package net.brimeza

import android.app.Activity
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import api.ApiClient
import api.ApiResponse
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.SessionUtility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import com.galridex.reader.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

/**
 * A Callback which automatically re-calls [Call.enqueue] on itself if a failure occurs,
 * and refreshes the auth token before retrying when the server answers 401.
 */
abstract class TokenRefreshCallback
/**
 * @param shouldRetry Flag set to true if the callback should retry after failure, else false.
 */
constructor(private val activity: Activity? = null, private val shouldRetry: Boolean = false) :
    Callback<Any> {

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        try {
            if (response.isSuccessful) {
                handleSuccess(response)
            } else {
                val error = ApiError()
                error.code = response.code()
                error.setErrorBody(readErrorBody(response))
                // Only the first 401 seen by this instance starts a refresh. A 401 on the retried
                // call finds the flag already set and goes to onError, which stops a repeating
                // login loop.
                if (response.code() == 401 && !tokenRefreshed) {
                    tokenRefreshed = true
                    refreshAndRetry(call)
                } else {
                    onError(error)
                }
            }
        } catch (e: Exception) {
            // Exceptions from the subclass success handler, or from reading the error body, are
            // reported as an empty ApiError.
            e.printStackTrace()
            onError(ApiError())
        }
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        Log.d(TAG, "onFailure: " + t.message)
        // The post-increment compares the old count. Failures at counts 0, 1 and 2 retry and are
        // logged as 1, 2 and 3 out of 3, and the fourth failure reports the error.
        if (shouldRetry && retryCount++ < MAX_RETRIES) {
            Log.v(TAG, "Retrying... (" + retryCount + " out of " + MAX_RETRIES + ")")
            // Handler() binds to the calling thread's Looper, so the new enqueue runs on that
            // thread one second later.
            val h = Handler()
            h.postDelayed({ reenqueue(call) }, 1000)
        } else {
            onError(ApiError(t.message))
        }
    }

    private var retryCount = 0

    private var tokenRefreshed = false

    @Throws(JSONException::class)
    abstract fun onSuccessResponse(response: Response<Any>?)

    abstract fun onError(error: ApiError?)

    private fun refreshAndRetry(call: Call<Any>) {
        // Runs on the main dispatcher, so the token setters and callbacks run there. Only the
        // network step moves to IO, inside refreshToken.
        CoroutineScope(Dispatchers.Main).launch {
            refreshToken(call)
        }
    }

    @Throws(IOException::class)
    private fun readErrorBody(response: Response<Any>): String? {
        // Reading consumes the error body stream, so it can be read only once.
        return response.errorBody()?.string()
    }

    // fetching authtoken
    private suspend fun refreshToken(call: Call<Any>) {
        val map = HashMap<String, String?>()
        val utility = SessionUtility.getInstance(activity)
        val map1 = ApplicationLevel.getInstance()
        val isIsGalridexApp = activity?.resources?.getBoolean(R.bool.is_galridex_app) ?: false

        val credentialsMap = utility.credentialsMap

        // if sso enabled, do not send password for login
        if (isIsGalridexApp || !utility.getResponseFlagOr("ssoEnabled", false)) {

            // For a non-SSO login, group otp sends the phone and loginToken, and any other
            // non-empty group sends the email and loginToken. With no group, it sends the email
            // and the stored password, or an empty string if none is stored.
            if (!TextUtils.isEmpty(utility.group)) {
                if (utility.group == "otp") {
                    map["group"] = "otp"
                    map["phone"] = utility.getPhone()
                    map["loginToken"] = utility.getUserJsonString("loginToken")
                } else {
                    map["email"] = utility.getEmail2()
                    map["loginToken"] = utility.getUserJsonString("loginToken")
                }
            } else {

                map["email"] = utility.getEmail2()
                map["password"] = credentialsMap["password"] as String? ?: ""
            }
        } else {
            // An SSO login puts the SSO token in the email field and sends an empty password.
            map["email"] = utility.getSsoToken()
            map["password"] = ""
            map["group"] = "SSOTOKEN"
        }
        map["app"] = "android"
        map["deviceId"] = AppUtils.getDeviceId(activity)
        map["model"] = map1.getDeviceModel()
        map["osversion"] = map1.getOsVersion()

        val pubId: String = utility.getInstituteLoginPubId()
        if (pubId.isNotEmpty()) {
            map["pubId"] = utility.getInstituteLoginPubId()
        }

        try {
            val response: ApiResponse? = withContext(Dispatchers.IO) {
                sendTokenRequest(map)
            }
            // fetching authtoken response
            if (response != null) {
                if (response.statusCode == 200) {
                    val jsonObject = JSONObject(response.body)
                    // The new session is kept only when the returned _id equals the stored
                    // organisation_id. A mismatch, or any status other than 200, is reported as a
                    // failed refresh and the call is not retried.
                    if (jsonObject.getString("_id") == credentialsMap["organisation_id"]) {
                        map1.setOrgId(jsonObject.getString("_id"))
                        map1.setUserId(jsonObject.getString("userId"))
                        map1.setAuthToken(jsonObject.getString("authToken"))
                        // optString gives an empty string when the key is absent, and
                        // AuthHeaderInterceptor then leaves out the Authorization header.
                        map1.setMicroserviceAuthToken(jsonObject.optString("microserviceAuthToken"))
                        map1.setCommunityToken(jsonObject.optString("communityToken"))

                        reenqueue(call)
                    } else {
                        onError(ApiError("Token refresh failed"))
                    }
                } else {
                    onError(ApiError("Token refresh failed"))
                }
            } else
                onError(ApiError("Token refresh failed"))
        }
        catch (e: Exception) {
            onError(ApiError("Exception during token refresh"))
        }
    }

    /** Logs in again with the stored credentials (the same form post as ApiClient.login). */
    private fun sendTokenRequest(map: HashMap<String, String?>): ApiResponse? = ApiClient.postForm("login", map)

    private fun reenqueue(call: Call<Any>) {
        // A Retrofit Call can run only once, so a clone is enqueued with this same callback, which
        // keeps its counters.
        call.clone().enqueue(this)
    }

    @Throws(JSONException::class)
    private fun handleSuccess(response: Response<Any>) {
        onSuccessResponse(response)
    }

    companion object {

        private val TAG = TokenRefreshCallback::class.java.getName()

        private const val MAX_RETRIES = 3
    }

}
