/*
 * Posts an abuse report for a feed item in the background and reacts to the outcome on the UI
 * thread. The arguments to execute reach doInBackground, which passes them as strings to
 * sendFeedAbuseReport, and its status string comes back through onPostExecute to
 * handleReportResult. In order, the arguments are the feed id placed in the URL path, an optional
 * course id and the reason; the current user id is added from the application level. The status is
 * "no_internet", "true", "false" or the server's auth-mismatch text, and each leads to a toast, a
 * success dialog or a logout.
 */
package com.galridex.reader.utility;

import android.app.Activity;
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

public class ReportFeedAbuseTask extends AsyncTask {

    /**
     * Used for the network check and for the UI; handleReportResult casts it to an activity type,
     * so it must be one.
     */
    private final Context context;

    public ReportFeedAbuseTask(Context context) {
        this.context = context;
    }

    protected String sendFeedAbuseReport(String... params) {
        String abuseStatus = "true";
        if (AppUtils.isNetworkAvailable(context)) {
            Map<String, String> postParams = new HashMap<>();
            ApiResponse apiResponse;
            try {
                // An empty or null course id is left out of the form instead of being sent blank.
                if (!TextUtils.isEmpty(params[1])) {
                    postParams.put("courseId", params[1]);
                }
                postParams.put("reason", params[2]);
                postParams.put("userId", ApplicationLevel.getInstance().getUserId());
                apiResponse = ApiClient.postForm("/feeds/" + params[0] + "/reportabuse", postParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }
            // The body is checked before the status code, so that exact text means logout even
            // with a 200 status.
            if (apiResponse.getBody().equals("Auth token do not match")) {
                return "Auth token do not match";
            } else if (apiResponse.getStatusCode() == 200) {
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
     * The auth-mismatch case signs the user out and finishes the hosting activity; any status
     * other than the three named ones falls to the generic error toast.
     */
    protected void handleReportResult(String result) {
        super.onPostExecute(result);
        switch (result) {
            case "no_internet":
                Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(StringRes.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                break;
            case "true":
                ReportSuccessDialog errDialog = new ReportSuccessDialog();
                errDialog.setCancelable(false);
                Bundle arg = new Bundle();
                arg.putBoolean("IS_POST_REPORTED_SUCCESS", true);
                errDialog.setArguments(arg);
                errDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "");
                break;
            case "Auth token do not match":
                cancel(true);
                SessionUtility.getInstance(context).logout("");
                Activity activity = (Activity) context;
                activity.finish();
                break;
            default:
                Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The varargs array from execute is copied into a String[], so every argument must be a String
        // and at least three must be given, or sendFeedAbuseReport fails on indexing.
        return sendFeedAbuseReport(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        handleReportResult((String) o);
    }
}
