/*
 * Renders an assessment report, live or practice, from JSON carried by the AssessmentReportEntity
 * in the fragment arguments. onCreateView inflates a shared analytics layout, hides the sections
 * this screen does not use, binds the views and wires the solution label to start an
 * AssessmentLoadTask. onActivityCreated picks the report section by title, then parses goals, the
 * attempt history and the current summary into text views, the donut, the goal list and a chart of
 * up to five attempts. Parsing fills marks, attemptCount, builder and assessmentTotalMarks, which
 * drawAttemptChart reads afterwards, so the chart must be drawn after parsing.
 */
package com.galridex.reader.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.AssessmentGoalsAdapter;

import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AssessmentLoadTask;
import com.galridex.reader.utility.TimeFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resources.ColorRes;
import resources.IdRes;
import resources.LayoutRes;

public class HomeStoreFragment extends Fragment {

    private ScrollView mainContainer;
    private TextView marksObtainedView;
    private TextView correctView;
    private TextView incorrectView;
    private TextView skippedView;
    private TextView timeTakenView;
    private TextView accuracyView;
    private TextView rankView;
    private TextView percentileView;
    /**
     * Counts from the current attempt's summary; used by updateDonut and by the accuracy figure.
     */
    private int correctCount;
    private int incorrectCount;
    private int skippedCount;
    private DonutChart donutChart;
    private TextView goalReportLabel;
    private ArrayList goalEntities;
    private RecyclerView goalsRecyclerView;
    private CardView comparisonCard;
    private LinearLayout comparisonChartContainer;
    private LinearLayout rankContainer;
    private LinearLayout percentileContainer;
    private TextView previousComparisonLabel;
    private TextView remarkView;
    DecimalFormat decimalFormat;
    /**
     * Slots hold total, correct, incorrect and skipped question counts, in that order.
     */
    int[] summaryCounts = new int[4];
    /**
     * One slot per plotted attempt, in plotting order; five slots match the five-attempt cap.
     */
    int[] marks = {0, 0, 0, 0, 0};
    int[] indexes = {0, 1, 2, 3, 4};
    /**
     * Text labels for the x positions 0 to 4; the legend maps each Dn to the attempt's date.
     */
    private String[] xTextLabels = {"D1", "D2", "D3", "D4", "D5"};
    double assessmentTotalMarks;
    private String assessmentTitle = "";
    private String assessmentId = "";
    private AssessmentLoadTask reportTask;
    private TextView chartLegendsView;
    private LinearLayout bottomContainer;
    /**
     * Legend HTML: opened here, one paragraph per attempt appended during parsing, then closed
     * before drawAttemptChart shows it.
     */
    private StringBuilder builder = new StringBuilder("<body>");
    private int attemptCount;

    /**
     * Converts the counts to integer sweep angles; with 7 correct, 2 incorrect and 1 skipped the
     * sum is 10, giving 252 and 72. A zero sum returns early, so the division never sees zero.
     */
    private void updateDonut() {
        int sum = correctCount + incorrectCount + skippedCount;
        if (sum == 0) {
            return;
        }
        int correctSweep = (correctCount * 360) / sum;
        int incorrectSweep = (incorrectCount * 360) / sum;
        donutChart.setDonutChartIndexes(correctSweep, incorrectSweep);
    }

    private void drawAttemptChart() {
        // Plots attempt j at x = j with its marks as y, for j from 0 to attemptCount - 1.
        XYSeries series = new XYSeries("Last " + attemptCount + " attempt(s)");

        for (int i = 0; i < attemptCount; i++) {
            series.add(i, marks[i]);
        }
        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
        dataSet.addSeries(series);
        XYSeriesRenderer mRenderer = new XYSeriesRenderer();
        mRenderer.setColor(-16736952);
        mRenderer.setPointStyle(PointStyle.CIRCLE);
        mRenderer.setPointStrokeWidth(6);
        mRenderer.setFillPoints(false);
        mRenderer.setChartValuesSpacing(8f);
        mRenderer.setChartValuesTextSize(25f);
        mRenderer.setChartValuesTextAlign(Paint.Align.RIGHT);
        mRenderer.setLineWidth(3);
        mRenderer.setDisplayChartValues(true);

        XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();
        multipleRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        // Zero numeric x labels leaves only the Dn text labels added below.
        multipleRenderer.setXLabels(0);


        multipleRenderer.setChartTitle("");
        multipleRenderer.setXTitle("");
        multipleRenderer.setYTitle("");
        multipleRenderer.setChartTitleTextSize(32);
        multipleRenderer.setAxisTitleTextSize(30);
        multipleRenderer.setLabelsTextSize(30);
        multipleRenderer.setLegendTextSize(25);
        multipleRenderer.setZoomButtonsVisible(false);
        multipleRenderer.setPanEnabled(false, false);
        multipleRenderer.setClickEnabled(false);
        multipleRenderer.setZoomEnabled(false, false);
        multipleRenderer.setShowGridY(false);
        multipleRenderer.setShowGridX(false);
        multipleRenderer.setFitLegend(true);
        multipleRenderer.setShowGrid(false);
        multipleRenderer.setZoomEnabled(false);
        multipleRenderer.setExternalZoomEnabled(false);
        multipleRenderer.setAntialiasing(true);
        multipleRenderer.setInScroll(false);
        multipleRenderer.setLegendHeight(30);
        multipleRenderer.setXLabelsAlign(Paint.Align.CENTER);
        multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        multipleRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        multipleRenderer.setYLabels(8);
        multipleRenderer.setYLabelsPadding(5.0f);
        // The y axis tops out at the assessment's total marks, and the x range from -0.5 to 5
        // leaves space around points 0 to 4.
        multipleRenderer.setYAxisMax(assessmentTotalMarks);
        multipleRenderer.setXAxisMin(-0.5);
        multipleRenderer.setXAxisMax(5);
        multipleRenderer.setBarSpacing(1);
        multipleRenderer.setBackgroundColor(Color.WHITE);
        multipleRenderer.setMarginsColor(getResources().getColor(ColorRes.white));
        multipleRenderer.setApplyBackgroundColor(true);
        multipleRenderer.setMargins(new int[]{40, 40, 40, 40});

        // All five labels are added even when fewer attempts are plotted.
        for (int i = 0; i < indexes.length; i++) {
            multipleRenderer.addXTextLabel(i, xTextLabels[i]);
        }

        multipleRenderer.addSeriesRenderer(mRenderer);
        // Clears any earlier chart so a redraw replaces it rather than stacking.
        comparisonChartContainer.removeAllViews();
        GraphicalView chartView = ChartFactory.getLineChartView(getActivity(), dataSet, multipleRenderer);
        comparisonChartContainer.addView(chartView);
        chartLegendsView.setText(Html.fromHtml(builder.toString()));
        comparisonChartContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Either "liveReport" or "practiceReport"; used as the JSON key of the report section and
     * passed to AssessmentLoadTask.
     */
    private String reportType = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Defaults to 1, which hides the percentile unless the report gives a larger student
        // count.
        int totalStudents = 1;
        Bundle extras = getArguments();
        AssessmentReportEntity reportEntity = (extras != null) ? (AssessmentReportEntity) extras.getSerializable("REPORT_ENTITY") : new AssessmentReportEntity();
        boolean showMessage = (extras != null) && extras.getBoolean("SHOW_MESSAGE_FLAG");
        assessmentId = (extras != null) ? extras.getString("ASSESSMENT_ID") : "";
        assessmentTitle = (extras != null) ? extras.getString("ASSESSMENT_TITLE") : "";
        String s = reportEntity.getReportData();

        // A title containing "Live" selects the live section; an instant live report shows its
        // post-submit message only when it is non-empty and SHOW_MESSAGE_FLAG is set.
        if (reportEntity.getReportTitle().contains("Live")) {
            if (reportEntity.isInstantReport() && (!reportEntity.getPostSubmitMessage().isEmpty() && showMessage)) {
                AppUtils.showMessage(getActivity(), "", reportEntity.getPostSubmitMessage());
            }
            reportType = "liveReport";
        } else {
            remarkView.setVisibility(View.VISIBLE);
            reportType = "practiceReport";
        }
        // Instant reports hide the bottom container; the rank is also hidden for them further
        // down.
        if (reportEntity.isInstantReport()) {
            bottomContainer.setVisibility(View.GONE);
        } else {
            bottomContainer.setVisibility(View.VISIBLE);
        }
        // Two fixed decimals with no forced integer digit: 66.666 prints as "66.67" and 0.5 as
        // ".50".
        decimalFormat = new DecimalFormat("#.00");
        try {
            JSONObject object = null;
            JSONArray userAssessmentLevelReport = null;
            boolean isGraphAdded = false;
            JSONObject userAssessmentLevel = null;
            // With no section for reportType, an empty array and empty object stand in; the later
            // getDouble on the empty object throws, so the catch skips all summary filling and
            // only the container is shown.
            if (new JSONObject(s).has(reportType)) {
                object = new JSONObject(s).getJSONObject(reportType);
            } else {
                userAssessmentLevelReport = new JSONArray();
                userAssessmentLevel = new JSONObject();
            }


            if (object != null) {

                if (object.has("userGoalLevelReport") && object.has("userQuestionLevelReport")) {
                    // Only goals whose questionLevelId equals the _id of the first question-level
                    // entry are listed.
                    String mainQuestionLevelId = object.getJSONArray("userQuestionLevelReport").getJSONObject(0).getString("_id");
                    goalEntities = new ArrayList<AssessmentGoalsEntity>();
                    JSONArray userGoalLevelReport = object.getJSONArray("userGoalLevelReport");
                    for (int i = 0; i < userGoalLevelReport.length(); i++) {
                        AssessmentGoalsEntity entity = new AssessmentGoalsEntity();
                        JSONObject userGoalLevel = userGoalLevelReport.getJSONObject(i);
                        String userGoalQLevelId = userGoalLevel.getString("questionLevelId");
                        if (userGoalQLevelId.equals(mainQuestionLevelId)) {

                            entity.setGoalTitle(userGoalLevel.getString("goalName"));
                            entity.setCorrectQuestions(userGoalLevel.optInt("correctQuestions", 0));
                            entity.setIncorrectQuestions(userGoalLevel.optInt("incorrectQuestions", 0));
                            entity.setSkipped(userGoalLevel.optInt("skipped", 0));
                            entity.setTotalMarks(userGoalLevel.optInt("totalMarks", 0));
                            entity.setTotalQuestions(userGoalLevel.optInt("totalQuestions", 0));
                            entity.setMarksObtained(userGoalLevel.optInt("marksObtained", 0));
                            goalEntities.add(entity);
                        }
                    }

                }
                // The first element of the attempt history is used as the current attempt's
                // summary; a missing array throws into the catch.
                userAssessmentLevelReport = object.getJSONArray("userAssessmentLevelReport");
                userAssessmentLevel = userAssessmentLevelReport.getJSONObject(0);
                if (object.has("rank") && !reportEntity.isInstantReport()) {
                    rankView.setText(object.getString("rank"));
                } else {
                    rankContainer.setVisibility(View.GONE);
                }
                // The percentile appears only when both percentile and totalStudents exist and
                // more than one student took part.
                if (object.has("percentile") && object.has("totalStudents")) {
                    totalStudents = object.getInt("totalStudents");
                }
                if (totalStudents > 1)
                    percentileView.setText(object.getString("percentile"));
                else
                    percentileContainer.setVisibility(View.GONE);
            }
            if (userAssessmentLevelReport != null) {
                // At most five attempts are plotted, matching the five slots in marks and the
                // labels.
                attemptCount = userAssessmentLevelReport.length();
                if (attemptCount > 5)
                    attemptCount = 5;
                if (attemptCount > 0) {
                    isGraphAdded = true;
                    int j = 0;
                    // Walks the array backwards while j counts up, so with three attempts element
                    // 2 becomes D1, element 1 D2 and element 0 D3; element 0, also used for the
                    // summary, is plotted last.
                    for (int i = attemptCount - 1; i >= 0; i--) {
                        indexes[j] = j;
                        JSONObject result = userAssessmentLevelReport.getJSONObject(i);
                        JSONObject recordDateJsonObj = result.getJSONObject("createdDate");
                        long date = recordDateJsonObj.getLong("time");

                        // The marks are read as an int, so fractional marks are truncated for the
                        // chart.
                        marks[j] = userAssessmentLevelReport.getJSONObject(i).getInt("marksObtained");
                        j++;
                        builder.append("<p>").append("D").append(String.valueOf(j)).append(": ").append(AppUtils.formatDate(date, "yyyy-MM-dd HH:mm")).append("</p>");
                    }
                    builder.append("</body>");
                }
            } else {
                // Also stays false when the history array is empty, which hides the comparison
                // card.
                isGraphAdded = false;
            }

            double marksObtained = userAssessmentLevel.getDouble("marksObtained");
            assessmentTotalMarks = userAssessmentLevel.getDouble("assessmentTotalMarks");
            correctCount = userAssessmentLevel.optInt("correctQuestions", 0);
            incorrectCount = userAssessmentLevel.optInt("incorrectQuestions", 0);
            skippedCount = userAssessmentLevel.optInt("skippedQuestions", 0);
            long totalTime = userAssessmentLevel.getLong("totalTime");
            // The cast applies to totalTime before the division, and the result is whole seconds:
            // 65432 ms gives 65, passed on below as 65000 ms.
            int timeTaken = (int) totalTime / 1000;
            int totalAttemptedCount = correctCount + incorrectCount;
            String accuracy = "0";
            if (totalAttemptedCount > 0) {
                // Accuracy counts only attempted questions, so 7 correct and 2 incorrect give
                // 77.777, shown as "77.78"; skipped questions do not lower it.
                accuracy = decimalFormat.format(correctCount * 100.0 / (correctCount + incorrectCount));
            }
            summaryCounts[0] = userAssessmentLevel.getInt("totalQuestions");
            summaryCounts[1] = correctCount;
            summaryCounts[2] = incorrectCount;
            summaryCounts[3] = skippedCount;
            // Obtained marks print through the default double conversion and the total through
            // decimalFormat, so 12 of 20 shows as "12.0/20.00".
            marksObtainedView.setText(marksObtained + "/" + decimalFormat.format(assessmentTotalMarks));
            correctView.setText(String.valueOf(correctCount));
            incorrectView.setText(String.valueOf(incorrectCount));
            skippedView.setText(String.valueOf(skippedCount));
            accuracyView.setText(accuracy + " %");
            timeTakenView.setText(TimeFormatter.formatDuration(timeTaken * 1000L));
            updateDonut();
            // The goal list and its label are hidden together when no goal matched or no goal data
            // existed.
            if (goalEntities != null && goalEntities.size() > 0) {
                AssessmentGoalsAdapter adapter = new AssessmentGoalsAdapter(goalEntities);
                goalsRecyclerView.setAdapter(adapter);
            } else {
                goalReportLabel.setVisibility(View.GONE);
                goalsRecyclerView.setVisibility(View.GONE);
            }
            // The chart is drawn only when at least one attempt was parsed; otherwise its card and
            // label are hidden.
            if (isGraphAdded) {
                drawAttemptChart();
            } else {
                comparisonCard.setVisibility(View.GONE);
                previousComparisonLabel.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // Malformed report data: keep whatever has been filled in so far.
        }
        // Shown in every case, including after a parse failure, with whatever was filled in so
        // far.
        mainContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.activity_course_assessment_analytics, container, false);
        mainContainer = (ScrollView) rootView.findViewById(IdRes.main_container);
        // Hides the sections of the shared layout that this report screen does not use.
        rootView.findViewById(IdRes.toolbar).setVisibility(View.GONE);
        rootView.findViewById(IdRes.pre_course_card).setVisibility(View.GONE);
        rootView.findViewById(IdRes.course_report_progress_bar).setVisibility(View.GONE);
        rootView.findViewById(IdRes.remark_textview_label).setVisibility(View.GONE);
        rootView.findViewById(IdRes.remark_card).setVisibility(View.GONE);
        rootView.findViewById(IdRes.next_item_label).setVisibility(View.GONE);
        rootView.findViewById(IdRes.leader_board_label).setVisibility(View.GONE);
        rootView.findViewById(IdRes.leader_board_card).setVisibility(View.GONE);
        rootView.findViewById(IdRes.marks_card).setVisibility(View.VISIBLE);
        chartLegendsView = (TextView) rootView.findViewById(IdRes.chart_legends_text);
        goalReportLabel = (TextView) rootView.findViewById(IdRes.goal_wise_report_label);
        TextView viewSolutionLabel = (TextView) rootView.findViewById(IdRes.view_solution_label);
        marksObtainedView = (TextView) rootView.findViewById(IdRes.marks_obtained);
        correctView = (TextView) rootView.findViewById(IdRes.correct_questions_label);
        incorrectView = (TextView) rootView.findViewById(IdRes.incorrect_questions_label);
        skippedView = (TextView) rootView.findViewById(IdRes.skipped_questions_label);
        timeTakenView = (TextView) rootView.findViewById(IdRes.time_taken_textview);
        accuracyView = (TextView) rootView.findViewById(IdRes.accuracy_textview);
        rankView = (TextView) rootView.findViewById(IdRes.rank_textview);
        percentileView = (TextView) rootView.findViewById(IdRes.percentile_textview);
        donutChart = (DonutChart) rootView.findViewById(IdRes.donutChart);
        previousComparisonLabel = (TextView) rootView.findViewById(IdRes.previous_attempt_comparision_label);
        remarkView = (TextView) rootView.findViewById(IdRes.report_remark);
        comparisonCard = (CardView) rootView.findViewById(IdRes.comparision_card);
        comparisonChartContainer = (LinearLayout) rootView.findViewById(IdRes.comparision_chart_container);
        percentileContainer = (LinearLayout) rootView.findViewById(IdRes.percentile_container);
        rankContainer = (LinearLayout) rootView.findViewById(IdRes.rank_container);
        goalsRecyclerView = (RecyclerView) rootView.findViewById(IdRes.goals_recycler_view);
        bottomContainer = (LinearLayout) rootView.findViewById(IdRes.bottom_container);
        // Goal cards scroll horizontally.
        goalsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        viewSolutionLabel.setVisibility(View.VISIBLE);
        // Each click starts a new task with the title, id and reportType current at that moment;
        // reportType is still "" until onActivityCreated sets it.
        viewSolutionLabel.setOnClickListener(v -> {
            reportTask = new AssessmentLoadTask(getActivity(), assessmentTitle, assessmentId, true, reportType);
            reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        return rootView;
    }
}
