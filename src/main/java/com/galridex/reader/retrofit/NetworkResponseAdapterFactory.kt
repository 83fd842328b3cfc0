/*
 * Claims only Call<NetworkResponse<S, E>> return types. For those it tells Retrofit to convert a
 * successful body as S, and it fetches a converter for E that NetworkResponseCall applies to
 * failed responses. Any other return type gets null, so Retrofit moves on to its next adapter
 * factory.
 */
package com.galridex.reader.retrofit

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Lets ApiInterface's suspend functions return NetworkResponse<S, E>: their calls are wrapped in a
 * NetworkResponseCall, which turns every outcome into a Success or an Error.
 */
class NetworkResponseAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Suspend functions reach the factory as Call<...>, so a raw type or a non-Call type is
        // left to the other factories.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        val responseType = getParameterUpperBound(0, returnType)
        if (getRawType(responseType) != NetworkResponse::class.java || responseType !is ParameterizedType) return null
        val successType = getParameterUpperBound(0, responseType)
        val errorType = getParameterUpperBound(1, responseType)
        // With null as the factory to skip past, the search starts from the first converter
        // registered that can read E.
        val errorConverter = retrofit.nextResponseBodyConverter<Any>(null, errorType, annotations)
        return NetworkResponseAdapter(successType, errorConverter)
    }

    private class NetworkResponseAdapter(
        private val successType: Type,
        private val errorConverter: Converter<ResponseBody, Any>
    ) : CallAdapter<Any?, Call<Any?>> {
        /**
         * Retrofit parses successful bodies with this type, so the JSON must match S itself, not
         * the NetworkResponse wrapper.
         */
        override fun responseType(): Type = successType

        override fun adapt(call: Call<Any?>): Call<Any?> = NetworkResponseCall(call, errorConverter)
    }
}
