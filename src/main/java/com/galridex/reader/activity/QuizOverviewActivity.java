/*
 * Shows the overview screen for one quiz. It reads the quiz metadata from the launching Intent,
 * asks a QuizReportViewModel to load the quiz report, and fills in the details and buttons each
 * time loading finishes. onCreate stores the extras in fields before it registers the observers,
 * and the loading observer reads those fields. The loading observer calls populateDetails and then
 * updateActionButtons, in that order. updateActionButtons reads the timeWindowMissed flag that
 * populateDetails sets and overrides some of the button state that populateDetails chose. The
 * primary button opens the report, resumes through AssessmentLoadTask, or shows the instruction
 * dialog, depending on its label and the quiz state.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.models.AssessmentReportResponse;
import com.galridex.reader.utility.AppPreferences;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AssessmentLoadTask;
import com.galridex.reader.utility.CourseItemStatus;
import com.galridex.reader.utility.TimeFormatter;
import com.galridex.reader.utility.ViewModelStoreHolder;

import databinding.QuizOverviewBinding;
import app.chat2.QuizReportViewModel;

import java.io.InputStream;
import java.util.Objects;

import org.jsoup.Jsoup;
import resources.ColorRes;
import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.RawResources;
import resources.StringRes;

public class QuizOverviewActivity extends AppCompatActivity {
    /**
     * Passed through unchanged to the report screen, the load task and the instruction dialog.
     */
    private String indexValue;
    private boolean isDownloaded;
    private boolean isControlledFlow;
    private String courseId;
    private String courseType;

    private String totalQuestions;
    private String totalTime;
    private String totalMarks;
    private String postSubmitMessage;
    /**
     * Comes from the PASSING_PERCENTAGE extra; it is handed to the view model as the cutoff and
     * shown in the below-cutoff warning.
     */
    private Double passingPercentage = 0.0;

    /**
     * Replaced in onCreate by the QUIZ_TYPE extra; the methods here call equalsIgnoreCase on it
     * directly, so that extra is expected to be present.
     */
    private String quizType = "";
    private String itemId;
    /**
     * -1 is the default when the REMAINING_ATTEMPT extra is absent; setAttemptsText skips its
     * colour check while it is -1.
     */
    private int remainingAttempts = -1;
    /**
     * A value above zero lets a non-live quiz show its results button even when it is not marked
     * completed.
     */
    private int attemptCount = 0;
    private String title;

    /**
     * startTime and endTime only matter for live quizzes, where they drive the schedule text, the
     * event status and the countdown target.
     */
    private long startTime;
    private long endTime = 0L;
    private boolean isSample;
    private boolean isCompleted;
    /**
     * -1 means no attempt cap: getAttemptsText reports unlimited attempts and onCreate never
     * derives completion from it.
     */
    private int totalAttempts = -1;
    /**
     * Kept so that a repeated populateDetails can cancel the previous countdown before starting a
     * new one.
     */
    private CountDownTimer countdownTimer;
    private QuizReportViewModel viewModel;
    /**
     * Latch set by the below-cutoff observer; once true, the results button is hidden again after
     * every later refresh.
     */
    private boolean passingWarningShown;
    /**
     * Set in the "Ended" branch of populateDetails and read by updateActionButtons to keep the
     * start button hidden.
     */
    private boolean timeWindowMissed;
    /**
     * Recomputed each time loading ends; true means the report has no practice report, so the
     * results button is greyed out.
     */
    private boolean noPracticeReport;

    private QuizOverviewBinding binding;

    /**
     * Builds the attempts label whose exact strings updateActionButtons compares against, so any
     * change here must match there. Worked cases for a non-live quiz: total -1 gives "Unlimited
     * attempts"; remaining 0 gives "0 attempt left"; remaining 2 of total 3 gives "2 of 3 attempts
     * left"; remaining 5 of total 3, or a negative remaining, keeps the default unlimited text. A
     * live quiz always gets "Unlimited attempts".
     */
    private String getAttemptsText() {
        String attemptsText = "Unlimited attempts";
        // For a non-null type, only a live quiz skips the counting branch.
        if ((quizType == null && quizType.isEmpty()) || !quizType.equalsIgnoreCase("live")) {
            if (totalAttempts == -1) {
                attemptsText = "Unlimited attempts";
            } else {
                if (remainingAttempts == 0) {
                    attemptsText = "0 attempt left";
                } else if (remainingAttempts > 0 && remainingAttempts <= totalAttempts) {
                    attemptsText = remainingAttempts + " of " + totalAttempts + " attempts left";
                }
            }
        }
        return attemptsText;
    }

    /**
     * Sets the results button and the primary button from the completion state, the attempts
     * label, attemptCount, noPracticeReport and timeWindowMissed. It must run after
     * populateDetails, because it reads the flag that method sets and overwrites the label and
     * visibility of the start button.
     */
    private void updateActionButtons() {
        String attemptsText = getAttemptsText();

        // A non-live quiz with at least one attempt shows its results. The button is blue and
        // enabled when a practice report exists, and grey with "Waiting for results" when it does
        // not.
        if (!quizType.equalsIgnoreCase("live") && attemptCount > 0) {
            binding.viewResultsButton.setVisibility(View.VISIBLE); // Show in case it was hidden
            if (!noPracticeReport) {
                binding.viewResultsButton.setEnabled(true);
                binding.viewResultsButton.setTextColor(ContextCompat.getColor(this, resources.ColorRes.white));
                binding.viewResultsButton.setBackgroundResource(resources.DrawableRes.bg_blue_quiz_btn);
            } else {
                binding.viewResultsButton.setEnabled(false);
                binding.viewResultsButton.setTextColor(ContextCompat.getColor(this, resources.ColorRes.colorNeutral10));
                binding.viewResultsButton.setBackgroundResource(resources.DrawableRes.bg_gray_quiz_btn);
                binding.viewResultsButton.setText("Waiting for results");
            }
        }

        // Covers completed quizzes and live quizzes with no attempts left, possibly restyling what
        // the block above set. A live quiz without a report keeps the "View results" label but
        // disabled, with the waiting status message shown.
        if (isCompleted || (remainingAttempts == 0 && quizType.equalsIgnoreCase("live"))) {
            binding.viewResultsButton.setVisibility(View.VISIBLE); // Show in case it was hidden
            if (!noPracticeReport) {
                binding.viewResultsButton.setEnabled(true);
                binding.viewResultsButton.setTextColor(ContextCompat.getColor(this, resources.ColorRes.white));
                binding.viewResultsButton.setBackgroundResource(resources.DrawableRes.bg_blue_quiz_btn);
            } else {
                binding.viewResultsButton.setEnabled(false);
                binding.viewResultsButton.setTextColor(ContextCompat.getColor(this, resources.ColorRes.colorNeutral10));
                binding.viewResultsButton.setBackgroundResource(resources.DrawableRes.bg_gray_quiz_btn);
                if (quizType.equalsIgnoreCase("live")) {
                    binding.statusMessage.setVisibility(View.VISIBLE);
                    binding.statusMessage.setText(getResources().getString(resources.StringRes.waiting_for_result));
                    binding.viewResultsButton.setText("View results");
                } else {
                    binding.viewResultsButton.setText("Waiting for results");
                }
            }
        }

        // Primary button logic
        if (attemptsText.equalsIgnoreCase("Unlimited attempts") && isCompleted && quizType.equalsIgnoreCase("live")) {
            binding.startButton.setVisibility(View.GONE);
            return;
        }
        // Returns early as well, so a live quiz with no attempts left never reaches the relabel
        // below.
        if (remainingAttempts == 0 && quizType.equalsIgnoreCase("live")) {
            binding.startButton.setVisibility(View.GONE);
            return;
        }
        // For a live quiz that reaches this point, isCompleted is false, so one of the next two
        // unlimited branches always matches it; the later branches only serve counted, non-live
        // quizzes.
        if (attemptsText.equalsIgnoreCase("Unlimited attempts") && isCompleted) {
            binding.startButton.setText(getString(StringRes.re_attempt));
            binding.startButton.setVisibility(View.VISIBLE);
        } else if (attemptsText.equalsIgnoreCase("Unlimited attempts") && !isCompleted && (attemptCount <= 0)) {
            binding.startButton.setText(getString(StringRes.start_quiz));
            binding.startButton.setVisibility(View.VISIBLE);
        } else if (attemptsText.equalsIgnoreCase("Unlimited attempts") && !isCompleted && (attemptCount > 0)) {
            binding.startButton.setText(getString(StringRes.re_attempt));
            binding.startButton.setVisibility(View.VISIBLE);
        } else if (attemptsText.equalsIgnoreCase("0 attempt left") && isCompleted) {
            binding.startButton.setVisibility(View.GONE);
        } else if (isCompleted && !quizType.equalsIgnoreCase("live")) {
            binding.startButton.setText(getString(StringRes.re_attempt));
            binding.startButton.setVisibility(View.VISIBLE);
        } else if (!quizType.equalsIgnoreCase("live")) {
            binding.startButton.setText(getString(StringRes.start_quiz));
            binding.startButton.setVisibility(View.VISIBLE);
        } else {
            binding.startButton.setText(getString(StringRes.start_quiz));
            binding.startButton.setVisibility(View.VISIBLE);
        }

        // Final override: no attempts left, or a missed live window, hides the start button
        // whichever branch above ran.
        if (attemptsText.equalsIgnoreCase("0 attempt left") || timeWindowMissed) {
            binding.startButton.setVisibility(View.GONE);
        }

        // The label matters beyond display, because onPrimaryButtonClick decides its action by
        // comparing this text with "View results".
        if (quizType.equalsIgnoreCase("live")) {
            binding.startButton.setText("Start test");
        }
    }

    /**
     * Returns true only when the parsed body has at least one element child. For "Well done" Jsoup
     * puts only a text node in the body, so the result is false and the message goes to the
     * TextView; "<p>Well done</p>" gives true and uses the WebView.
     */
    public static boolean hasHtmlContent(String html) {
        if (html == null || html.trim().isEmpty()) return false;
        return Jsoup.parse(html).body().children().size() > 0;
    }

    /**
     * Fills the detail texts, the live schedule and status, and the post-submit message. The
     * totalAttempts parameter is not read here; the live logic uses the startTime, endTime,
     * remainingAttempts and isCompleted fields. It runs on every end of loading, so it must
     * tolerate being called again.
     */
    private void populateDetails(String totalQuestions, String totalTime, String totalMarks,
                                 int totalAttempts, String title, String quizType) {
        binding.titleText.setText(title);
        binding.totalQuestionsText.setText(getString(StringRes.total_question, totalQuestions));

        // The time row is hidden for a null, empty or "0" value; any other string is formatted
        // into the resource text.
        if (totalTime == null || totalTime.isEmpty() || totalTime.equalsIgnoreCase("0")) {
            binding.totalTimeText.setVisibility(View.GONE);
        } else {
            binding.totalTimeText.setText(getString(StringRes.total_time, totalTime));
        }

        // Only the exact string "0" hides the marks row; a null value still goes to the formatter.
        if (Objects.equals(totalMarks, "0")) {
            binding.maxMarksText.setVisibility(View.GONE);
        } else {
            binding.maxMarksText.setText(getString(StringRes.max_marks, totalMarks));
        }
        // Set for every quiz type, even though the live branch just below hides this view.
        setAttemptsText(getAttemptsText());

        if (quizType.equalsIgnoreCase("live")) {
            binding.attemptsText.setVisibility(View.GONE);
            // The switch matches the exact status strings "Ended", "Live" and "Not started". Any
            // other status falls to the default case, which is the only one that starts a
            // countdown.
            String timeRange = TimeFormatter.formatTimeRange(this.startTime, this.endTime);
            String eventStatus = TimeFormatter.getEventStatus(this.startTime, this.endTime);

            binding.scheduleText.setText(timeRange);
            binding.scheduleText.setVisibility(View.VISIBLE);

            switch (eventStatus) {
                case "Ended":
                    binding.liveStatusText.setVisibility(View.GONE);
                    binding.startButton.setVisibility(View.GONE);
                    binding.viewResultsButton.setVisibility(View.VISIBLE);

                    if (noPracticeReport) {
                        binding.statusMessage.setVisibility(View.VISIBLE);
                        binding.statusMessage.setText(getResources().getString(StringRes.waiting_for_result));
                        binding.viewResultsButton.setEnabled(false);
                        binding.viewResultsButton.setTextColor(ContextCompat.getColor(this, resources.ColorRes.colorNeutral10));
                        binding.viewResultsButton.setBackgroundResource(DrawableRes.bg_gray_quiz_btn);
                    } else {
                        binding.viewResultsButton.setEnabled(true);
                        binding.viewResultsButton.setTextColor(ContextCompat.getColor(this, resources.ColorRes.white));
                        binding.viewResultsButton.setBackgroundResource(DrawableRes.bg_blue_quiz_btn);
                    }

                    // The test ended while unfinished attempts remained, so the window was missed.
                    // This sets the flag that updateActionButtons reads next. That later call does
                    // not re-show the results button, since its live checks need completion or
                    // zero remaining attempts, and this case has neither.
                    if (!isCompleted && remainingAttempts != 0) {
                        // Time window missed → show only warning
                        binding.viewResultsButton.setVisibility(View.GONE);
                        binding.warningText.setText("You missed the time window to attempt this live test.");
                        binding.warningText.setVisibility(View.VISIBLE);
                        binding.startButton.setVisibility(View.GONE);
                        binding.statusMessage.setVisibility(View.GONE);
                        timeWindowMissed = true;
                    }
                    break;

                // Inside the window, the start button is enabled and the status text shows the
                // status string itself.
                case "Live":
                    binding.liveStatusText.setText(eventStatus);
                    binding.liveStatusText.setVisibility(View.VISIBLE);

                    // Show start button with enabled styles
                    binding.startButton.setVisibility(View.VISIBLE);
                    binding.statusMessage.setVisibility(View.GONE);
                    binding.startButton.setEnabled(true);
                    binding.startButton.setTextColor(ContextCompat.getColor(this, resources.ColorRes.white));
                    binding.startButton.setBackgroundResource(DrawableRes.bg_blue_quiz_btn);
                    break;

                // Unlike the default case, no countdown runs here; the button stays disabled until
                // the screen is refreshed.
                case "Not started":
                    binding.liveStatusText.setVisibility(View.GONE);
                    // Show the button, but disabled
                    binding.startButton.setVisibility(View.VISIBLE);
                    binding.startButton.setEnabled(false);
                    binding.startButton.setTextColor(ContextCompat.getColor(this, resources.ColorRes.colorNeutral10));
                    binding.startButton.setBackgroundResource(DrawableRes.bg_gray_quiz_btn);
                    binding.statusMessage.setVisibility(View.VISIBLE);
                    binding.statusMessage.setText(getResources().getString(StringRes.waiting_for_quiz_start));
                    break;

                // Any other status shows a disabled start button and counts down to startTime.
                // Each tick writes the remaining-time text, and on finish the status reads "Live"
                // and the button is enabled.
                default:
                    binding.liveStatusText.setText(eventStatus);
                    binding.liveStatusText.setVisibility(View.VISIBLE);
                    binding.statusMessage.setVisibility(View.VISIBLE);
                    binding.statusMessage.setText(getResources().getString(StringRes.waiting_for_quiz_start));

                    // Show disabled button here as well
                    binding.startButton.setVisibility(View.VISIBLE);
                    binding.startButton.setEnabled(false);
                    binding.startButton.setTextColor(ContextCompat.getColor(this, resources.ColorRes.colorNeutral10));
                    binding.startButton.setBackgroundResource(DrawableRes.bg_gray_quiz_btn);

                    // Cancel existing timer if any
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                    }

                    countdownTimer = CountdownTimers.startCountdown(
                            startTime,
                            new CountdownTimers.TickListener() {
                                @Override
                                public void onTick(String timeText) {
                                    binding.liveStatusText.setText(timeText);
                                }
                            },
                            new CountdownTimers.FinishListener() {
                                @Override
                                public void onFinish() {
                                    binding.liveStatusText.setText("Live");
                                    binding.statusMessage.setVisibility(View.GONE);
                                    // Enable start button
                                    binding.startButton.setEnabled(true);
                                    binding.startButton.setTextColor(ContextCompat.getColor(QuizOverviewActivity.this, resources.ColorRes.white));
                                    binding.startButton.setBackgroundResource(DrawableRes.bg_blue_quiz_btn);
                                }
                            }
                    );
            }

            // For a completed live quiz, updateActionButtons runs next, hides this button and
            // returns before any relabel, so the label stays "View results" while the button is
            // hidden.
            if (isCompleted) {
                binding.startButton.setText("View results");
            }
        }

        // The post-submit message is shown only after completion or at least one attempt, and only
        // when it is non-empty.
        if (this.postSubmitMessage != null && !this.postSubmitMessage.isEmpty() && (isCompleted || attemptCount > 0)) {
            if (hasHtmlContent(this.postSubmitMessage)) {
                this.binding.postSubmitWebView.getSettings().setMixedContentMode(0);
                try {
                    InputStream inputStream = this.getResources().openRawResource(RawResources.course_activity_css);
                    // Reads the whole raw CSS resource into a buffer sized by available() and
                    // wraps it in a style block.
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    String cssStyle = (new StringBuilder()).append("<style type=\"text/css\">\n\n").append(new String(buffer)).append("\n\n</style>").toString();
                    // The regex matches a backslash followed by a quote, so an escaped quote in
                    // the CSS becomes &quot; in the page.
                    String displayStyle = cssStyle.replaceAll("\\\\\"", "&quot;");
                    // Builds a complete HTML page: viewport and charset meta tags, the CSS, and
                    // the message as the body.
                    String newDesc = (new StringBuilder()).append("<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1\"><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n").append(displayStyle).append("\n\n</head><body>").append(this.postSubmitMessage).append("</body></html>").toString();
                    String url = AppPreferences.INSTANCE.getBaseUrl();
                    if (!url.contains("http")) {
                        url = (new StringBuilder()).append("https://").append(url).toString();
                    }

                    this.binding.postSubmitWebView.loadDataWithBaseURL(url, newDesc, "text/html", "UTF-8", (String) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.binding.postSubmitWebContainer.setVisibility(View.VISIBLE);
                this.binding.postSubmitText.setVisibility(View.GONE);
            } else {
                this.binding.postSubmitText.setText(this.postSubmitMessage);
                this.binding.postSubmitText.setVisibility(View.VISIBLE);
                this.binding.postSubmitWebContainer.setVisibility(View.GONE);
            }
            this.binding.postSubmitLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Opens the report screen only when the network is available; otherwise it shows a toast and
     * launches nothing. IS_LIVE_TEST uses an exact, case-sensitive match on the quizType field,
     * while ASSESSMENT_TYPE carries the parameter value.
     */
    private void openQuizReport(String itemId, String title, String indexValue, boolean isCompleted, String quizType) {
        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, QuizReportActivity.class);
        intent.putExtra("ASSESSMENT_id", itemId);
        intent.putExtra("ASSESSMENT_TITLE", title);
        intent.putExtra("IS_COURSE_DOWNLOADED", this.isDownloaded);
        intent.putExtra("IS_CONTROLLED_FLOW", this.isControlledFlow);

        intent.putExtra("COURSE_ID", this.courseId);
        intent.putExtra("COURSE_TYPE", this.courseType);

        intent.putExtra("INDEX", indexValue);
        intent.putExtra("IS_COMPLETED", isCompleted);
        intent.putExtra("ASSESSMENT_TYPE", quizType);
        intent.putExtra("BOOKMARK_SUPPORT", false);
        intent.putExtra("IS_LIVE_TEST", this.quizType.equals("live"));
        this.startActivity(intent);
    }

    /**
     * Decides whether the instruction dialog comes first. Default instructions, or a null
     * instruction, always show the dialog. Otherwise the HTML is reduced to its body text, and
     * when that text is empty the dialog is skipped and the load task starts directly. For
     * example, "<p></p>" has empty body text and loads straight away.
     */
    private void handleStart(String assessmentTitle, String itemId, String index, boolean isCompleted, String assessmentInstruction, String assessmentOtherInstruction, boolean showDefaultInstruction, String templateType, boolean isBookMarkSupport, String quizState) {
        if (showDefaultInstruction || assessmentInstruction == null) {
            showInstructionDialog(assessmentTitle, itemId, index, isCompleted, assessmentInstruction, assessmentOtherInstruction, showDefaultInstruction, templateType, isBookMarkSupport, quizState);
        } else {
            String bodyText = Jsoup.parse(assessmentInstruction).select("body").text();
            if (assessmentInstruction.isEmpty() || bodyText.isEmpty()) {
                AssessmentLoadTask task = new AssessmentLoadTask(this, assessmentTitle, itemId, this.courseId, this.courseType, false, isBookMarkSupport, this.isDownloaded, this.isControlledFlow, index, this.isSample, isCompleted, templateType, null);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                showInstructionDialog(assessmentTitle, itemId, index, isCompleted, assessmentInstruction, assessmentOtherInstruction, showDefaultInstruction, templateType, isBookMarkSupport, quizState);
            }
        }

    }

    /**
     * Builds the same load task as the direct path in handleStart and runs it on the thread pool
     * executor. onPrimaryButtonClick uses it to resume a started quiz without showing
     * instructions.
     */
    private void launchStartTask(String title, String itemId, String index, boolean completed, String templateType, boolean isBookMarkSupport) {
        AssessmentLoadTask task = new AssessmentLoadTask(this, title, itemId, this.courseId, this.courseType, false, isBookMarkSupport, this.isDownloaded, this.isControlledFlow, index, this.isSample, completed, templateType, null);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Packs the screen state and the instruction texts into the dialog's arguments under fixed
     * keys, then shows it under the tag "AssessmentInstructionDialogFragment".
     */
    private void showInstructionDialog(String title, String itemId, String index, boolean isCompleted, String assessmentInstruction, String assessmentOtherInstruction, boolean showDefaultInstruction, String templateType, boolean isBookMarkSupport, String quizState) {
        AssessmentInstructionDialog newFragment = new AssessmentInstructionDialog();
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("TITLE", title);
        bundle.putString("ITEM_ID", itemId);
        bundle.putString("COURSE_ID", this.courseId);
        bundle.putString("COURSE_TYPE", this.courseType);
        bundle.putBoolean("IS_DOWNLOADED", this.isDownloaded);
        bundle.putBoolean("SOLUTION_MODE", false);
        bundle.putBoolean("IS_CONTROLLED_FLOW", this.isControlledFlow);
        bundle.putBoolean("IS_COMPLETED", isCompleted);
        bundle.putString("INDEX", index);
        bundle.putString("ASSESSMENT_INSTRUCTION", assessmentInstruction);
        bundle.putString("ASSESSMENT_OTHER_INSTRUCTION", assessmentOtherInstruction);
        bundle.putBoolean("SHOW_DEFAULT_INSTRUCTIONS", showDefaultInstruction);
        bundle.putBoolean("BOOKMARK_SUPPORT", isBookMarkSupport);
        bundle.putBoolean("IS_SAMPLE", this.isSample);
        bundle.putString("TEMPLATE_TYPE", templateType);
        bundle.putString("QUIZ_STATE", quizState);
        newFragment.setArguments(bundle);
        newFragment.show(this.getSupportFragmentManager(), "AssessmentInstructionDialogFragment");
    }

    /**
     * Turns the label red when fewer than half the attempts remain. With total 5, remaining 2 is
     * red because 2 < 2.5, while 3 stays grey. Dividing by 2.0 avoids integer truncation, which
     * would give 2 and leave remaining 2 grey. Either value being -1 keeps the label grey.
     */
    private void setAttemptsText(String text) {
        if (totalAttempts != -1 && remainingAttempts != -1 && remainingAttempts < totalAttempts / 2.0) {
            binding.attemptsText.setTextColor(ContextCompat.getColor(this, resources.ColorRes.red_live_now));
        } else {
            binding.attemptsText.setTextColor(ContextCompat.getColor(this, resources.ColorRes.grey_darker));
        }
        binding.attemptsText.setText(text);
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Routes by the current button label first. "View results", compared case-insensitively, opens
     * the report. A quiz in the STARTED state resumes through the load task without instructions.
     * Everything else goes through handleStart.
     */
    private void onPrimaryButtonClick(String quizState, String templateType, boolean bookmarkSupport, String assessmentInstruction, String assessmentOtherInstruction, boolean showDefaultInstruction, View view) {
        String assessmentText = binding.startButton.getText().toString();
        if (assessmentText.equalsIgnoreCase("View results")) {
            openQuizReport(this.itemId, title, indexValue, isCompleted, quizType);
        } else if (Objects.equals(quizState, CourseItemStatus.STARTED.getValue())) {
            launchStartTask(title, this.itemId, indexValue, isCompleted, templateType, bookmarkSupport);
        } else {
            handleStart(title, this.itemId, indexValue, isCompleted, assessmentInstruction, assessmentOtherInstruction, showDefaultInstruction, templateType, bookmarkSupport, quizState);
        }
    }

    /**
     * Opens the report with the same fields as the primary button's "View results" path.
     */
    private void onViewResultsClick(View view) {
        openQuizReport(itemId, title, indexValue, isCompleted, quizType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before anything below touches views or registers observers.
        binding = DataBindingUtil.setContentView(this, LayoutRes.activity_quiz_overview);

        // The view model is scoped to the store returned by ViewModelStoreHolder, not to this
        // activity.
        viewModel = new ViewModelProvider(
                ViewModelStoreHolder.Companion.get(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())
        ).get(QuizReportViewModel.class);


        setSupportActionBar((Toolbar) findViewById(IdRes.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            String instructionText = ApplicationLevel.getInstance().getLocalizedString(StringRes.instructions, "instructions");
            getSupportActionBar().setTitle(instructionText);
        }

        Intent intent = getIntent();
        this.itemId = intent.getStringExtra("ITEM_ID");
        this.remainingAttempts = intent.getIntExtra("REMAINING_ATTEMPT", -1);
        this.attemptCount = intent.getIntExtra("ATTEMPT_COUNT", 0);

        this.courseId = intent.getStringExtra("COURSE_ID");
        this.passingPercentage = intent.getDoubleExtra("PASSING_PERCENTAGE", 0.0);
        this.postSubmitMessage = intent.getStringExtra("POST_SUBMIT_MSG");
        this.quizType = intent.getStringExtra("QUIZ_TYPE");
        this.title = intent.getStringExtra("TITLE");
        this.courseType = intent.getStringExtra("COURSE_TYPE");
        String templateType = intent.getStringExtra("TEMPLATE_TYPE");

        // The cutoff is handed over before the report load is requested.
        viewModel.setCutoffPercentage(this.passingPercentage);

        boolean isLive = this.quizType.equalsIgnoreCase("live");
        viewModel.setCourseAndAssessment(this.courseId, this.itemId, isLive);
        // The load starts before the rest of the extras are read. The fields are still filled in
        // time, because LiveData delivers values only once the activity is started, which is after
        // onCreate returns.
        viewModel.loadQuizReport(this.itemId, 0, isLive);

        indexValue = intent.getStringExtra("INDEX");
        String assessmentInstruction = intent.getStringExtra("ASSESSMENT_INSTRUCTION");
        String assessmentOtherInstruction = intent.getStringExtra("ASSESSMENT_OTHER_INSTRUCTION");
        this.totalQuestions = intent.getStringExtra("TOTAL_QUESTIONS");
        this.totalTime = intent.getStringExtra("TOTAL_TIME");
        this.startTime = intent.getLongExtra("START_TIME", 0L);
        this.endTime = intent.getLongExtra("END_TIME", 0L);

        this.totalMarks = intent.getStringExtra("TOTAL_MARKS");
        String quizState = getIntent().getStringExtra("QUIZ_STATE");
        // TOTAL_ATTEMPTS arrives as a string and is parsed to an int, with "-1" meaning no cap; a
        // missing or non-numeric value throws here.
        totalAttempts = Integer.valueOf(intent.getStringExtra("TOTAL_ATTEMPTS"));

        this.quizType = intent.getStringExtra("QUIZ_TYPE");

        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        isControlledFlow = intent.getBooleanExtra("IS_CONTROLLED_FLOW", false);
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);

        isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        // Completion is derived when no completion flag was passed but attempts have been used
        // under a finite cap. Total 3 with remaining 2 counts as completed, remaining 3 does not,
        // and a total of -1 never derives completion.
        if (!isCompleted) {
            if (remainingAttempts >= 0 && remainingAttempts < totalAttempts && totalAttempts != -1) {
                isCompleted = true;
            }
        }
        // Instructions default to the standard set when the extra is absent.
        boolean showDefaultInstructions = intent.getBooleanExtra("SHOW_DEFAULT_INSTRUCTIONS", true);
        boolean bookmarkSupport = intent.getBooleanExtra("BOOKMARK_SUPPORT", false);

        binding.backButton.setOnClickListener(v -> onBackClicked(v));

        // The lambda captures the intent values read above, so each click uses them as they were
        // at creation.
        binding.startButton.setOnClickListener(v -> onPrimaryButtonClick(
                quizState,
                templateType,
                bookmarkSupport,
                assessmentInstruction,
                assessmentOtherInstruction,
                showDefaultInstructions,
                v
        ));

        binding.viewResultsButton.setOnClickListener(v -> onViewResultsClick(v));

        // When the score is below the cutoff, the results button is hidden and a warning with the
        // percentage is shown; 40.0 is rendered as "40.0%". The latch keeps the button hidden
        // across later refreshes.
        viewModel.getBelowCutoffLiveData().observe(this, belowCutoff -> {
            if (belowCutoff) {
                binding.viewResultsButton.setVisibility(View.GONE); // Hide view results
                binding.warningText.setVisibility(View.VISIBLE);
                binding.warningText.setText(getResources().getString(
                        resources.StringRes.passing_mark_warning,
                        String.valueOf(passingPercentage) + "%"
                ));
                passingWarningShown = true;
            }
        });

        // True shows the spinner. False reads the report's current value to set noPracticeReport,
        // then runs populateDetails before updateActionButtons, the order that method depends on.
        // It casts the report value directly, so a report value is assumed to exist whenever
        // loading turns false.
        viewModel.getIsLoadingLiveData().observe(this, isLoading -> {
            if (isLoading) {
                binding.progressBar.setVisibility(View.VISIBLE);
            } else {
                noPracticeReport = ((AssessmentReportResponse) viewModel.getAssessmentReportFlow().getValue()).getPracticeReport() == null;
                populateDetails(
                        totalQuestions,
                        totalTime,
                        totalMarks,
                        totalAttempts,
                        title,
                        quizType
                );
                updateActionButtons();
                binding.progressBar.setVisibility(View.GONE);
                // updateActionButtons may have just made the results button visible again, so the
                // below-cutoff warning is re-applied here.
                if (passingWarningShown) {
                    binding.viewResultsButton.setVisibility(View.GONE);
                }
            }
        });

    }
}
