// Stand-in for Firebase Authentication (com.google.firebase.auth): signs in only with a custom token the app hands it.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

/**
 * Nobody is signed in until the app calls signInWithCustomToken. A custom token is a JWT made by
 * the app's server; the user it signs in is the token's "uid" claim (the signature is not checked
 * here). A token that is not such a JWT fails the task.
 */
class FirebaseAuth private constructor() {

    /**
     * The user is held only in memory, so it is null again in a new process, unlike Firebase,
     * which keeps the signed-in user on the device.
     */
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCustomToken(token: String): Task<AuthResult> {
        val uid = try {
            val parts = token.split('.')
            require(parts.size == 3)
            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            JSONObject(payload).getString("uid").also { require(it.isNotEmpty()) }
        } catch (e: Exception) {
            return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN", "The custom token format is incorrect."))
        }
        val user = FirebaseUser(uid)
        currentUser = user
        // The task is already complete on return, while the real sign-in finishes later, after the
        // token has been checked by Firebase's servers.
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private var instance: FirebaseAuth? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth = instance ?: FirebaseAuth().also { instance = it }
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
