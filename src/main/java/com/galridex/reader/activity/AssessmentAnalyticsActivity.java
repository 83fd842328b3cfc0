/*
 * Reads the quiz id and title from the intent and fetches the user's analytics once on a
 * background executor. The response body is handed back to the UI thread, and one report entity is
 * built for each of the liveReport and practiceReport keys it contains. Each entity carries the
 * full JSON body, the instant-report flag and the post-submit message, and the pager adapter turns
 * each entity into a page. A failed or non-200 call, or a body that is not JSON, leaves the pager
 * with no pages and shows a toast.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.galridex.reader.entities.AssessmentReportEntity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import adapters.AssessmentReportPagerAdapter;
import api.ApiClient;
import api.ApiResponse;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

/**
 * The analytics of a quiz the user took (extras ASSESSMENT_id, ASSESSMENT_TITLE, INSTANT_REPORT,
 * POST_SUBMIT_MESSAGE): loads the user's reports (GET assessments/{id}/analytics) and pages one
 * analytics fragment per report, the live one and the practice one.
 */
public class AssessmentAnalyticsActivity extends AppCompatActivity {

    private String assessmentId;
    private String assessmentTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_assessment_analytics);
        assessmentId = getIntent().getStringExtra("ASSESSMENT_id");
        assessmentTitle = getIntent().getStringExtra("ASSESSMENT_TITLE");
        setTitle(assessmentTitle);
        // The blocking call runs on a new single-thread executor, which keeps it off the main
        // thread. The executor is not kept or shut down here.
        Executors.newSingleThreadExecutor().execute(() -> {
            String body = null;
            try {
                ApiResponse response = ApiClient.getWithSession("assessments/" + assessmentId + "/analytics", new HashMap<>());
                // Any status other than 200 leaves body null, and so does an exception.
                if (response.getStatusCode() == 200) body = response.getBody();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The lambda needs an effectively final copy of body.
            String report = body;
            runOnUiThread(() -> showReports(report));
        });
    }

    private void showReports(String report) {
        // If the activity was destroyed while the request ran, nothing is touched.
        if (isDestroyed()) return;
        ArrayList<AssessmentReportEntity> reports = new ArrayList<>();
        try {
            // A null report becomes the text "null", which fails to parse. The catch block then
            // shows the toast and leaves reports empty.
            JSONObject json = new JSONObject(String.valueOf(report));
            boolean instant = getIntent().getBooleanExtra("INSTANT_REPORT", false);
            String message = getIntent().getStringExtra("POST_SUBMIT_MESSAGE");
            // Both entities receive the same full JSON body, so which report a page shows depends
            // on its title and how the adapter's fragment reads that body.
            if (json.has("liveReport")) reports.add(new AssessmentReportEntity(getString(StringRes.live_report), report, instant, message));
            if (json.has("practiceReport")) reports.add(new AssessmentReportEntity(getString(StringRes.practice_report), report, instant, message));
        } catch (JSONException e) {
            Toast.makeText(this, getString(StringRes.somethingwentwrong), Toast.LENGTH_SHORT).show();
        }
        // The adapter is set even after a failure, so the pager then shows no pages.
        ViewPager pager = findViewById(IdRes.view_pager);
        pager.setAdapter(new AssessmentReportPagerAdapter(getSupportFragmentManager(), reports, assessmentId, assessmentTitle));
    }
}
