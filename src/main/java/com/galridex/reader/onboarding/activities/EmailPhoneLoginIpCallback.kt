/*
 * Continues sign-up after an IP lookup. On success, the IP data is added to the request JSON and
 * the activity sends the signup request. On error, a SignUp action carrying the same JSON is
 * dispatched to the view model instead. In both paths, the email and name are taken trimmed from
 * the activity's input fields.
 */
package com.galridex.reader.onboarding.activities

import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.CourseApi
import data.remote.LoginAction
import org.json.JSONException
import org.json.JSONObject

class EmailPhoneLoginIpCallback(
    private val json: JSONObject,
    private val activity: EmailPhoneLoginActivity,
    private val courseWebUrl: String
) : CourseApi.IpInfoCallback {

    @Throws(JSONException::class)
    override fun onSuccess(ipInfoJson: JSONObject) {
        // The shared JSON object is changed in place, so the object passed to sendSignupRequest
        // already holds the ipInfo entry.
        json.put("ipInfo", ipInfoJson)
        // A missing ip key gives an empty string rather than throwing.
        val ip = ipInfoJson.optString("ip", "")
        activity.sendSignupRequest(
            courseWebUrl,
            ip,
            json,
            activity.binding.edtEmail.text.toString().trim(),
            activity.binding.nameInput.text.toString().trim()
        )
    }

    override fun onError(error: ApiError?) {
        // The request JSON is sent as a string and has no ipInfo entry, because only onSuccess
        // adds it.
        val action = LoginAction.SignUp(
            activity.binding.edtEmail.text.toString().trim(),
            courseWebUrl,
            activity.binding.nameInput.text.toString().trim(),
            requestJson = json.toString()
        )
        // Email and name are read again from the binding at failure time, so current field
        // contents are sent.
        activity.viewModel.dispatch(action)
    }
}
