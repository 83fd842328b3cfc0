/*
 * Models an API call's outcome as two cases; each fixes its unused type parameter to Nothing, so
 * with out variance either case fits any NetworkResponse<T, E>.
 */
package com.galridex.reader.retrofit

/**
 * The outcome of a suspend API call, as NetworkResponseCall delivers it: the parsed body of a
 * successful response, or the error body and code of a failed one.
 */
sealed class NetworkResponse<out T, out E> {
    data class Success<T>(val body: T?) : NetworkResponse<T, Nothing>()

    data class Error<E>(val body: E?, val code: Int) : NetworkResponse<Nothing, E>()
}
