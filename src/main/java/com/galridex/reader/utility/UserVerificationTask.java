/*
 * Checks a user with the server off the main thread and shows a toast when the check fails.
 * doInBackground passes its arguments to verifyUser, which returns "no_internet", "true" or
 * "false". onPostExecute hands that string to showVerificationResult, which picks the localized
 * message for the kind of failure.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;

import api.ApiClient;
import api.ApiResponse;
import resources.StringRes;

import java.io.IOException;
import java.util.HashMap;

public class UserVerificationTask extends AsyncTask {

    private final Context context;

    public UserVerificationTask(Context c) {
        super();
        context = c;
    }
    
    /**
     * Needs at least two strings, used as the path parts of users/{first}/{second}, and posts an
     * empty form. Only HTTP 200 yields "true"; an IOException leaves the default response's status
     * to decide.
     */
    protected String verifyUser(String... params) {
        if (!AppUtils.isNetworkAvailable(context)) {
            return "no_internet";
        }
        ApiResponse apiResponse = new ApiResponse("", AppUtils.defaultResponseCode);
        String response = null;
        HashMap<String, String> credentials = new HashMap<String, String>();
        try {
            String endpoint = "users/" + params[0] + "/" + params[1];
            apiResponse = ApiClient.postForm(endpoint, credentials);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (apiResponse.getStatusCode() == 200) {
            response = "true";
        } else {
            response = "false";
        }
        return response;
    }

    protected void showVerificationResult(String verificationResult) {
        super.onPostExecute(verificationResult);
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Success shows nothing; every result other than "true" and "no_internet" gets the generic
        // error message.
        if (!verificationResult.equalsIgnoreCase("true")) {
            String resultMsg;
            if (verificationResult.equalsIgnoreCase("no_internet")) {
                resultMsg = app.getLocalizedString(StringRes.no_internet_connection2, "no_internet_connection2");
            } else {
                resultMsg = app.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong");
            }
            Toast toast = Toast.makeText(context, resultMsg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.verifyUser((String[])params);
    }

    @Override
    protected void onPostExecute(Object o) {
        this.showVerificationResult((String)o);
    }

}
