/*
 * Posts a report about a user in the background and shows the result on the UI thread, following
 * the same path from execute through doInBackground and onPostExecute as the feed report task. The
 * arguments are the reported user's id in the URL path, an optional course id and the reason; the
 * reporter's own user id is not added to the form. Success is judged by the status code alone, so
 * no auth-mismatch handling or logout happens here.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;
import api.ApiResponse;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.fragments.ReportSuccessDialog;
import resources.StringRes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ReportUserTask extends AsyncTask {

    /**
     * Used for the network check and for the UI; the success dialog needs it to be an
     * AppCompatActivity.
     */
    private final Context context;

    public ReportUserTask(Context context) {
        this.context = context;
    }

    protected String sendUserReport(String... params) {
        String abuseStatus = "true";
        if (AppUtils.isNetworkAvailable(context)) {
            // Starts with a placeholder response holding AppUtils.defaultResponseCode, so a thrown
            // IOException leaves a non-null response. That path then reports "false", unless the
            // default status equals 200.
            ApiResponse apiResponse = new ApiResponse("", AppUtils.defaultResponseCode);
            Map<String, String> postParams = new HashMap<>();
            try {
                // An empty or null course id is not sent.
                if (!TextUtils.isEmpty(params[1])) {
                    postParams.put("courseId", params[1]);
                }
                postParams.put("reason", params[2]);
                apiResponse = ApiClient.postForm("users/" + params[0] + "/reportuser/", postParams);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (apiResponse.getStatusCode() == 200) {
                abuseStatus = "true";
            } else {
                abuseStatus = "false";
            }
        } else {
            abuseStatus = "no_internet";
        }
        return abuseStatus;
    }

    /**
     * Matching ignores case; "false" and any other value give the generic error toast, which here
     * uses the long duration where the feed report task uses the short one.
     */
    protected void handleReportResult(String result) {
        super.onPostExecute(result);
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();

        if (result.equalsIgnoreCase("true")) {
            ReportSuccessDialog errDialog = new ReportSuccessDialog();
            errDialog.setCancelable(false);
            Bundle arg = new Bundle();
            arg.putBoolean("IS_USER_REPORTED_SUCCESS", true);
            errDialog.setArguments(arg);
            errDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "");

        } else if (result.equalsIgnoreCase("no_internet")) {
            Toast.makeText(context, applicationLevel.getLocalizedString(StringRes.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The arguments must all be Strings and number at least three, or the copy or indexing in
        // sendUserReport fails.
        return sendUserReport(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        handleReportResult((String) o);
    }
}
