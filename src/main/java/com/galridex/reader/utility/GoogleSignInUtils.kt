/*
 * Signs the user out of Facebook Login and Google Sign-In.
 */
package com.galridex.reader.utility

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.galridex.applicationlevel.ApplicationLevel
import com.facebook.login.LoginManager

fun resetSessionState() {
    LoginManager.getInstance().logOut()
}

/**
 * Builds sign-in options with a server auth code and email, then calls signOut on a client made
 * from the application context; the returned Task is not awaited.
 */
fun signOutGoogle(clientID: String) {
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestServerAuthCode(clientID)
        .requestEmail()
        .build()
    val mGoogleSignInClient = GoogleSignIn.getClient(ApplicationLevel.getInstance(), gso)
    mGoogleSignInClient.signOut()
}
