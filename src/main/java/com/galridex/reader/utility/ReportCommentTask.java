/*
 * Sends the abuse report on AsyncTask's background thread and shows the outcome as a toast on the
 * main thread. doInBackground returns one of three marker strings, "true", "false" or
 * "no_internet", and onPostExecute turns each into a localized message.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import api.ApiClient;
import api.ApiResponse;
import com.galridex.applicationlevel.ApplicationLevel;
import resources.StringRes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Background task that reports a comment on a feed post for abuse. Execute it with three strings:
 * the comment id, the feed id and the reason.
 */
public class ReportCommentTask extends AsyncTask<String, Void, String> {

    private final Context context;

    public ReportCommentTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        // Checked first, so no request is tried while offline; the marker makes onPostExecute show
        // the no-connection text.
        if (!AppUtils.isNetworkAvailable(context)) return "no_internet";
        Map<String, String> postParams = new HashMap<>();
        postParams.put("reason", params[2]);
        postParams.put("userId", ApplicationLevel.getInstance().getUserId());
        try {
            // Without a feed id the path starts at /comments. For example, comment c1 in feed f9
            // gives /feeds/f9/comments/c1/reportabuse, and an empty feed id gives
            // /comments/c1/reportabuse.
            String feed = TextUtils.isEmpty(params[1]) ? "" : "/feeds/" + params[1];
            ApiResponse apiResponse = ApiClient.postForm(feed + "/comments/" + params[0] + "/reportabuse", postParams);
            // Only status 200 counts as reported; any other status, even another 2xx, shows the
            // failure text.
            return apiResponse.getStatusCode() == 200 ? "true" : "false";
        } catch (IOException e) {
            e.printStackTrace();
            return "false";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Any result other than "true" or "no_internet", including "false", falls through to the
        // generic error text.
        String message = result.equals("true") ? app.getLocalizedString(StringRes.comment_reported_success, "comment_reported_success")
                : result.equals("no_internet") ? app.getLocalizedString(StringRes.no_internet_connection2, "no_internet_connection2")
                : app.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong");
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
