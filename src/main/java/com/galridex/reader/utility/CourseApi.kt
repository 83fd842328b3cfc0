/*
 * Wraps the app's Retrofit ApiInterface in small callback interfaces, one for each kind of answer
 * the screens need. Each public method makes a new ApiInterface from the provider's Retrofit,
 * enqueues one call, and passes the private handler as the Retrofit callback. handler sends a
 * successful body with content to the success lambda, and sends every other outcome, whether an
 * HTTP error or a transport failure, to the error lambda. Nothing is kept between calls, so the
 * methods may be called in any order.
 */
package com.galridex.reader.utility

import com.google.gson.Gson
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.home.livesessions.LiveSessionApiModel
import com.galridex.reader.models.IPInfo
import com.galridex.reader.models.LiveSessionsListResponse
import com.galridex.reader.models.ZoomMeetingResponse
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.retrofit.ApiInterface
import net.brimeza.RetrofitProvider
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback-style API calls of the screens. Each runs asynchronously and answers on the main
 * thread: the parsed body on success, an ApiError (message = the server's error body, code = the
 * HTTP status) otherwise.
 */
object CourseApi {

    interface IpInfoCallback {
        fun onSuccess(ipInfoJson: JSONObject)
        fun onError(error: ApiError?)
    }

    /**
     * checkIfNewUser uses this callback; its failure method is named onFailure, unlike the onError
     * of the other callbacks.
     */
    interface ResponseCallback {
        fun onSuccess(response: String)
        fun onFailure(error: ApiError?)
    }

    interface MembershipCallback {
        fun onSuccess(membershipModel: MembershipModel)
        fun onError(error: ApiError?)
    }

    interface ZoomMeetingCallback {
        fun onSuccess(response: ZoomMeetingResponse)
        fun onError(error: ApiError)
    }

    interface OrderCallback {
        fun onSuccess(response: String)
        fun onError(error: ApiError)
    }

    interface LiveSessionsCallback {
        fun onSuccess(liveSessionsListResponse: LiveSessionsListResponse)
        fun onError(error: ApiError)
    }

    interface UserDataCallback {
        fun onError(error: ApiError?)
        fun onSuccess(userData: String)
    }

    /**
     * Builds a new ApiInterface proxy on every call and caches nothing, so each request uses
     * whatever Retrofit the provider returns at that moment.
     */
    private fun service(): ApiInterface = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)

    /** Looks up the device's public IP (and what the API server knows of it) on the API server. */
    fun getIpInfo(callback: IpInfoCallback) {
        // The IP model is turned into a JSONObject by writing it out as Gson JSON text, so the
        // callback sees the model's fields under Gson's serialized names, and Gson by default
        // leaves out fields that are null.
        service().getIPInfo().enqueue(handler({ callback.onSuccess(JSONObject(Gson().toJson(it))) }, callback::onError))
    }

    /**
     * Tries to log in with [email] and [password]: an existing account with this password answers
     * the login JSON; otherwise the server's error body (an "errorCode" 100 means the email is
     * taken) comes back as the error's message.
     */
    fun checkIfNewUser(email: String?, password: String?, callback: ResponseCallback) {
        service().login_(email, password).enqueue(handler({ callback.onSuccess(it) }, callback::onFailure))
    }

    /** The organisation's membership plans. */
    fun getMembership(callback: MembershipCallback) {
        service().getMembership().enqueue(handler(callback::onSuccess, callback::onError))
    }

    /** The join details of live session [itemId]. */
    fun fetchZoomMeeting(itemId: String?, callback: ZoomMeetingCallback) {
        service().getZoomMeetingInfo(itemId).enqueue(handler(callback::onSuccess, callback::onError))
    }

    /** Registers the user for free live session [itemId]; the answer holds ORDERID or a message. */
    fun registerLiveSession(itemId: String?, registrationMode: String?, callback: OrderCallback) {
        service().registerFreeUserInLiveSession(itemId, registrationMode)
            .enqueue(handler({ callback.onSuccess(it) }, callback::onError))
    }

    /** The user's live sessions (the library's list) that match [payload]'s filters, sort and page. */
    fun fetchLiveSessions(payload: LiveSessionApiModel, callback: LiveSessionsCallback) {
        // The list name "library" is fixed here; every filter, sort and page choice comes from
        // payload alone.
        service().getMyLiveSessionsList("library", payload).enqueue(handler(callback::onSuccess, callback::onError))
    }

    /** The logged-in user's data (user JSON). */
    fun fetchUserDetails(callback: UserDataCallback) {
        service().getUserData().enqueue(handler(callback::onSuccess, callback::onError))
    }

    /**
     * Adapts a success lambda and an error lambda to Retrofit's Callback. A 2xx answer with no
     * body, such as a 204, has a null body, so it goes to onError with that status rather than to
     * onSuccess.
     */
    private fun <T> handler(onSuccess: (T) -> Unit, onError: (ApiError) -> Unit) = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            if (response.isSuccessful && body != null) {
                onSuccess(body)
            } else {
                // errorBody().string() reads and uses up the error body, so it can be read only
                // once; the status code, for example 401 or 500, travels with it in the ApiError.
                onError(ApiError(response.errorBody()?.string(), response.code()))
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // A transport failure, such as no network or a timeout, has no HTTP status, so the
            // ApiError holds only the throwable's message.
            onError(ApiError(t.message))
        }
    }
}
