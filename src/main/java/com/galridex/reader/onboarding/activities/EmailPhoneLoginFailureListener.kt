/*
 * Failure listener for a task; the received exception is not acted on.
 */
package com.galridex.reader.onboarding.activities

import com.google.android.gms.tasks.OnFailureListener

class EmailPhoneLoginFailureListener: OnFailureListener {
    override fun onFailure(e: Exception) {

    }

}
