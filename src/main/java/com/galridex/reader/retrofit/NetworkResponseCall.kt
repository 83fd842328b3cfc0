/*
 * Wraps a Retrofit call so that each outcome reaches the caller's callback as a successful
 * Response holding a NetworkResponse: either Success with the body, or Error with an ApiError plus
 * a status code or Reason. enqueue hands the delegate a NetworkCallback. That callback sorts HTTP
 * replies by status and sorts transport failures by exception type and message. HTTP error bodies
 * are parsed by parseErrorBody. Synchronous execute is refused, and the other Call methods forward
 * straight to the delegate.
 */
package com.galridex.reader.retrofit

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.AppUtils
import errors.Reason
import okhttp3.Request
import okio.Timeout
import resources.StringRes
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import java.io.IOException
import java.net.ConnectException

/**
 * The type is Call<Any?>, yet the callback always receives a NetworkResponse as the body, so
 * callers read the result as that type and never see onFailure from this wrapper.
 */
class NetworkResponseCall(
    private val delegate: Call<Any?>,
    private val errorConverter: Converter<*, *>
) : Call<Any?> {

     /**
      * Shared with NetworkCallback for its log lines.
      */
     val TAG = "NetworkResponse"
    /**
     * Cloning clones the delegate, so the copy can be enqueued again; a Retrofit call can run only
     * once.
     */
    override fun clone(): NetworkResponseCall = NetworkResponseCall(delegate.clone(), errorConverter)

    /**
     * Only the asynchronous path is supported; calling execute always throws.
     */
    override fun execute(): Response<Any?> {
        throw UnsupportedOperationException("NetworkResponseCall doesn't support execute")
    }

    /**
     * The wrapper is passed as networkCall so the callback reports results against this call, not
     * against the delegate.
     */
    override fun enqueue(callback: Callback<Any?>) {
        delegate.enqueue(NetworkCallback(callback, this))
    }

    override fun isExecuted(): Boolean = delegate.isExecuted
    override fun isCanceled(): Boolean = delegate.isCanceled
    override fun cancel() = delegate.cancel()
    override fun request(): Request = delegate.request()
    override fun timeout(): Timeout = delegate.timeout()

    /**
     * Turns a non-2xx reply into an ApiError. The result always carries some message, even when
     * the body is missing or is not JSON.
     */
    fun parseErrorBody(response: Response<*>): ApiError {
        // string() reads the error body stream, so it can be read only once per response.
        val errorBodyString = response.errorBody()?.string()

        // An empty or absent body still produces an ApiError, carrying the HTTP status code.
        if (errorBodyString.isNullOrEmpty()) {
            return ApiError(message = "Unknown error", code = response.code())
        }

        return try {
            val gson = Gson()
            val jsonElement = JsonParser.parseString(errorBodyString)

            // Unwraps a nested "error" object when there is one, so both {"error":{...}} and a
            // flat object map onto ApiError.
            val json = if (jsonElement.isJsonObject && jsonElement.asJsonObject.has("error")) {
                jsonElement.asJsonObject.getAsJsonObject("error")
            } else {
                jsonElement
            }
            // Gson fills ApiError from whichever object was chosen; fields that the JSON lacks
            // keep their defaults.
            gson.fromJson(json, ApiError::class.java)

        } catch (e: Exception) {
            Log.d(TAG, "Error parsing error body: ${e.message}")
            // When the body is not JSON or does not fit ApiError, its raw text becomes the
            // message. For example, an HTML error page is shown as-is, with the HTTP code
            // attached.
            ApiError(message = errorBodyString, code = response.code())
        }
    }

    private class NetworkCallback(
        private val callback: Callback<Any?>, private val networkCall: NetworkResponseCall
    ) : Callback<Any?> {

        /**
         * A reply with a status from 200 to 299 becomes Success carrying the possibly null body.
         * Any other status becomes Error carrying the parsed body and the HTTP status code.
         */
        override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
            val body = response.body()
            val code = response.code()
            val error = response.errorBody()
            if (response.isSuccessful) {
                callback.onResponse(networkCall, Response.success(NetworkResponse.Success(body)))
            } else {
                callback.onResponse(
                    networkCall,
                    Response.success(
                        NetworkResponse.Error(
                            networkCall.parseErrorBody(response), response.code()
                        )
                    )
                )
            }
        }

        /**
         * Transport failures are matched in order, and the first match wins: a lenient-JSON
         * message, then a ConnectException while the device reports no network, then any other
         * IOException, then anything else.
         */
        override fun onFailure(call: Call<Any?>, t: Throwable) {
            Log.d(networkCall.TAG, "onFailure: " + t.message)
            t.message?.let {
                // A lenient-JSON parse failure reports a session-expired error here and returns,
                // so the callback is invoked only once for the same failure.
                if (it.contains("Use JsonReader.setLenient(true)", true)) {
                    callback.onResponse(
                        networkCall,
                        Response.success(
                            NetworkResponse.Error(
                                ApiError(message = "Session expired, please login again"), Reason.unknownError()
                            )
                        )
                    )
                    return
                }
            }
            // A ConnectException while the network is up falls through to the IOException branch
            // and reports a network error instead of no-internet.
            if (t is ConnectException && !AppUtils.isNetworkAvailable(ApplicationLevel.getInstance())) {
                callback.onResponse(
                    networkCall,
                    Response.success(
                        NetworkResponse.Error(
                            ApiError(message = ApplicationLevel.getInstance().getLocalizedString(StringRes.no_internet_connection2,"no_internet_connection2")),
                            Reason.noInternet()
                        )
                    )
                )
            } else if (t is IOException && t.message?.contains("Use JsonReader.setLenient(true)") == true
            ) {
                callback.onResponse(
                    networkCall,
                    Response.success(
                        NetworkResponse.Error(
                            ApiError(message = "Session timed out, Please login again."), Reason.sessionTimeout()
                        )
                    )
                )
            } else if (t is IOException) {
                // The exception message becomes the user-facing text; a null message turns into
                // the string "null".
                callback.onResponse(
                    networkCall,
                    Response.success(
                        NetworkResponse.Error(
                            ApiError(message = t.message.toString()), Reason.networkError()
                        )
                    )
                )
            } else {
                callback.onResponse(
                    networkCall,
                    Response.success(
                        NetworkResponse.Error(
                            ApiError(message = t.message.toString()), Reason.unknownError()
                        )
                    )
                )
            }
        }
    }
}
