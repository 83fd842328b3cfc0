/*
 * Wraps a Retrofit callback so that every outcome reaches the wrapped callback's onResponse as a
 * successful Response holding a NetworkResponse. Thrown failures become NetworkResponse.Error,
 * with a result code chosen by the throwable's type. HTTP replies become Success with the body, or
 * Error with the parsed error body and the HTTP status code.
 */
package com.community.retrofit

import android.util.Log
import app.status.ResultCodes
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.retrofit.NetworkResponse
import com.galridex.reader.retrofit.NetworkResponseCall
import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ErrorMappingCallback(
    private val callback: Callback<Any?>,
    private val communityFragment: NetworkResponseCall
): Callback<Any> {

    override fun onFailure(call: Call<Any>, throwable: Throwable) {
        Log.d(communityFragment.TAG, "onFailure: ${throwable.message}")
        // IOException covers transport-level failures such as lost connectivity and gets
        // secondCode. Any other throwable gets firstCode.
        if (throwable is IOException) {
            callback.onResponse(
                communityFragment,
                Response.success(
                    NetworkResponse.Error(
                        ApiError(message = throwable.message.toString()),
                        ResultCodes.instance.secondCode
                    )
                )
            )
        } else {
            callback.onResponse(
                communityFragment,
                Response.success(
                    NetworkResponse.Error(
                        ApiError(message = throwable.message.toString()),
                        ResultCodes.instance.firstCode
                    )
                )
            )
        }
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val body = response.body()
        val code = response.code()
        val error = response.errorBody()

        // isSuccessful means a status from 200 to 299. A 404, for example, takes the else branch:
        // parseErrorBody builds the ApiError and 404 is passed on as the code.
        if (response.isSuccessful) {
            callback.onResponse(communityFragment, Response.success(NetworkResponse.Success(body)))
        } else {
            callback.onResponse(
                communityFragment,
                Response.success(
                    NetworkResponse.Error(
                        communityFragment.parseErrorBody(response),
                        response.code(),
                    )
                )
            )
        }
    }

}
