/*
 * Success listener for a task with no result; it takes no action when called.
 */
package com.galridex.reader.onboarding.activities

import com.google.android.gms.tasks.OnSuccessListener

class EmailPhoneLoginSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) { }

}
