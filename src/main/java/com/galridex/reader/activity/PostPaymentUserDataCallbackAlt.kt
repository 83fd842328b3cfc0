/*
 * Handles the result of a CourseApi user-data request: both outcomes dismiss the progress dialog,
 * and success also refreshes user data through ApiClient on a new thread, printing any
 * JSONException.
 */
package com.galridex.reader.activity

import api.ApiClient
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.ProgressDialogHelper
import org.json.JSONException

class PostPaymentUserDataCallbackAlt : CourseApi.UserDataCallback {
    override fun onError(error: ApiError?) {
        ProgressDialogHelper.dismiss()
    }

    override fun onSuccess(userData: String) {
        ProgressDialogHelper.dismiss()
        // The refresh runs on its own thread and is not awaited.
        object : Thread() {
            override fun run() {
                loadUserData()
            }
        }.start()
    }

    private fun loadUserData() {
        try {
            ApiClient.refreshUserData()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
