/*
 * The same class serves as the outer error and, through errorBody, as the parsed server body,
 * which is kept out of Gson by being transient.
 */
package com.galridex.reader.retrofit

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * A failed API call: a message, a code and the server's error type. Parsed from the server's JSON
 * error body ({"message", "code", "type"}), or built by the network layer, which puts the HTTP
 * status in [code] and the parsed error body in [errorBody].
 */
class ApiError(
    @SerializedName("message") var message: String? = null,
    @SerializedName("code") var code: Int = 0,
    @SerializedName("type") var type: String? = null,
) {
    /** The server's error body, parsed; its [code] and [type] say why the server refused. */
    @Transient
    var errorBody: ApiError? = null

    /** Parses the raw error body text; a body that is not a JSON object leaves [errorBody] null. */
    fun setErrorBody(body: String?) {
        // Gson returns null for a null body, so a missing body and an unreadable one both leave
        // errorBody null.
        errorBody = try {
            Gson().fromJson(body, ApiError::class.java)
        } catch (e: RuntimeException) {
            // Malformed JSON makes Gson throw JsonSyntaxException, a RuntimeException, which is
            // swallowed here.
            null
        }
    }
}
