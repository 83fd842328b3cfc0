/*
 * Marks a course item complete on the server in the background, sending the time spent, and
 * reports the outcome to a CourseCompletionCallback. doInBackground returns a status string and
 * stores the server's success flag and message in fields. onPostExecute reads both on the main
 * thread and calls exactly one of onItemCompleted, onError or onNoInternet. onCompletionStarted
 * has already fired in onPreExecute.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import api.ApiResponse;
import listeners.CourseCompletionCallback;
import resources.StringRes;

public class CourseCompletionTask
        extends AsyncTask<Void,Void,String>

{
    private final Context context;
    private final String courseId;
    private final String itemId;
    private final CourseCompletionCallback callback;
    /**
     * Set in doInBackground and read in onPostExecute; filled only when the server answers with
     * response false.
     */
    private String errorMessage;
    private boolean responseSuccess=false;
    long timeSpent;

    public CourseCompletionTask(CourseCompletionCallback callback, Context context, String courseId,
                                String itemId,long time) {
        super();
        this.callback = callback;
        this.context = context;
        this.courseId = courseId;
        this.itemId = itemId;
        this.timeSpent=time;
    }

    protected String doInBackground(Void... params) {
        String networkStatus = "";
        // Without a network no request is made, and "no_internet" is returned.
        if(!AppUtils.isNetworkAvailable(context)) {
            networkStatus = "no_internet";
            return networkStatus; // No Internet Return
        } else {
            networkStatus = "true";
        }
        // Placeholder result: if postForm throws IOException, this response with
        // AppUtils.defaultResponseCode is what the status check below sees.
        ApiResponse response = new ApiResponse("", AppUtils.defaultResponseCode);

        String url ;
        Map<String, String> params1 = new HashMap<>();
        params1.put("time", String.valueOf(timeSpent));
        try {
            // For courseId "c1" and itemId "i9" this posts to courses/c1/items/i9/completed, with
            // a form field time holding the elapsed value.
            url = "courses/" + courseId + "/items/" + itemId + "/completed";
            response = ApiClient.postForm( url, params1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A non-200 status or an unparseable body returns "false", which leads to the generic
        // error. A parsed body with response false still returns "true" and passes the server
        // message to onError.
        if (response.getStatusCode() == 200) {
            try {
                JSONObject firstAttempt = new JSONObject(response.getBody());
                responseSuccess = firstAttempt.getBoolean("response");
                if (!responseSuccess)
                    errorMessage = firstAttempt.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
        } else {
            return "false";
        }
        return networkStatus;
    }
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onCompletionStarted();
    }
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result.equalsIgnoreCase("true")) {

            if (responseSuccess) {
                callback.onItemCompleted(courseId, itemId);
            } else {
                callback.onError(errorMessage);
            }
        } else if (result.equalsIgnoreCase("no_internet")) {
            callback.onNoInternet();
        } else {
            callback.onError(ApplicationLevel.getInstance().getString(StringRes.somethingwentwrong, "somethingwentwrong"));
        }
    }
}
