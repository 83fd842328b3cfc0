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
        // The IP info is added to the signup JSON before it is sent, so the request carries it.
        json.put("ipInfo", ipInfoJson)
        // A missing "ip" entry yields an empty string rather than an exception.
        val ip = ipInfoJson.optString("ip", "")
        EmailPhoneLoginActivity.sendSignupFromActivity(
            activity,
            courseWebUrl,
            ip,
            json,
            EmailPhoneLoginActivity.getBinding(activity).nameEditText.text.toString().trim(),
            EmailPhoneLoginActivity.getBinding(activity).passwordEditText.text.toString().trim()
        )
    }

    /**
     * Signup still proceeds when the IP lookup fails, only without the IP info or address.
     */
    override fun onFailure(error: ApiError?) {
        val action = LoginAction.SignUp(
            EmailPhoneLoginActivity.getBinding(activity).nameEditText.text.toString().trim(),
            courseWebUrl,
            EmailPhoneLoginActivity.getBinding(activity).passwordEditText.text.toString().trim(),
            json.toString()
        )
        // Name and password are read again from the binding at failure time, so current field
        // contents are sent.
        activity.viewModel.dispatch(action)
    }
}
