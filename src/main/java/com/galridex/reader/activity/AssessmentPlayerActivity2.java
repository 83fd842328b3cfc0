/*
 * Runs a timed assessment screen. onCreate loads the session from the ExamSession singleton,
 * builds the section list and a ViewPager of question pages, and then moves the user between
 * questions. While it does so it keeps per-section counters (answered, unanswered, marked, not
 * visited) in static fields and in AssessmentLeftFragment2's reviseQuestions statuses.
 * SubmitQuizTask sends answers and per-question timings in three cases: from a 30-second autosave
 * timer, at the end of a section, or as a final submit that shows a result dialog and closes the
 * screen. A countdown timer triggers submission when time runs out, and a one-minute Timer reports
 * time spent for course quizzes. Review and practice modes reuse the same pager but hide the
 * answering controls and push solution data into each page's WebView through a JavaScript call.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.entities.ReviseQuestionsEntity;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.fragments.QuizSummaryFragment;
import com.galridex.reader.fragments.ReportAbuseBottomSheet;
import com.galridex.reader.fragments.LanguageSelectionBottomSheet;
import com.galridex.reader.fragments.ReportErrorDialogFragment;
import com.galridex.reader.models.LanguageOptionModel;
import com.galridex.reader.models.QuizQuestionData;
import com.galridex.reader.models.QuizSummaryDataModel;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ConfigKey;
import com.galridex.reader.utility.TimeFormatter;
import com.galridex.reader.utility.AssessmentLoadTask;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AppPreferences;
import com.galridex.reader.utility.SectionQuota;
import com.galridex.reader.utility.ViewModelStoreHolder;
import com.galridex.reader.utility.AppConstants;
import com.galridex.reader.utility.AppConfig;
import com.galridex.reader.utility.ExamSession;
import com.galridex.reader.utility.ViewClickUtils;

import app.chat2.QuizReportViewModel;
import app.chat2.QuizViewModel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resources.StringRes;

import databinding.AssessmentPlayerBinding;

import adapters.SectionListAdapter;
import adapters.QuizState;
import adapters.QuestionPagerAdapter;
import adapters.ItemActionListener;

import api.ApiClient;
import api.ApiResponse;

import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.ColorRes;

/**
 * Implements the summary, pager-page and report-sheet callback interfaces, so those fragments call
 * straight back into this activity instead of going through a ViewModel.
 */
public class AssessmentPlayerActivity2 extends AppCompatActivity implements QuizSummaryFragment.SummaryListener, QuestionPagerAdapter.Callback,
        ReportAbuseBottomSheet.ReportListener {

    private UnScrollableViewPager viewPager;
    /**
     * Set by onQuestionViewed after the first page load, so that load runs once unless
     * reviewAllowed already suppresses it.
     */
    private Boolean questionSubmitted = false;
    /**
     * Both flags come from the session: reviewMode from isSubmitted and practiceMode from
     * isStarted. They are read in onCreate and read again in initData.
     */
    private boolean reviewMode;
    private boolean practiceMode;
    /**
     * Holds SectionQuota items in the order of sectionNames. currentIndex, currentPosition and the
     * section list adapter all use positions in this list.
     */
    private List sections;
    private boolean drawerOpen = false;
    private QuestionPagerAdapter pagerAdapter;
    private SectionListAdapter sectionListAdapter;
    private ItemActionListener sectionListener;
    private AssessmentPlayerBinding binding;
    /**
     * Countdown length in milliseconds. restoreState fills it, startSectionTimer replaces it, and
     * while it is above zero showSectionInfo passes the visible timer text on.
     */
    long remainingTimeMs = 0;
    /**
     * timeOffsetMs and startTimeMs are combined as now - startTimeMs + timeOffsetMs to get elapsed
     * time, both in SubmitQuizTask and in isSubmitThresholdReached.
     */
    long timeOffsetMs = 0;
    long startTimeMs = 0;
    private String assessmentType = "";
    private boolean resultsOnly = false;
    /**
     * Position of the active section in sections. Only onSectionSelected and selectQuestion change
     * it, while initSections, restoreState and the section-advance path set currentPosition, so
     * the two can differ.
     */
    private int currentIndex = 0;
    /**
     * Incremented on the background thread for every non-200 submit. onPostExecute shows its
     * failure toast only while the count equals 1, so only the first failure is announced.
     */
    private int failedSubmitCount = 0;
    /**
     * Static, so other classes can reach the running timer. onDestroy cancels it and clears it.
     */
    public static CountDownTimer quizTimer;
    /**
     * Key used to pick option content and solution text from per-language maps. "def" selects the
     * default entry, and the key survives recreation through onSaveInstanceState.
     */
    private String languageKey = "def";
    /**
     * One-based page number that the counter logic treats as current. previousPage is derived from
     * it on every page change and by goToPage.
     */
    private int pageTarget = 1;
    private int previousPage = 1;
    private boolean solutionsEnabled;
    private boolean autoSolutionEnabled = false;
    private String assessmentId = "";
    private boolean isCourseQuiz = false;
    private boolean offlineEnabled = false;
    private boolean preferLocalStorage = false;
    private boolean activityVisible = false;
    private boolean multiLanguage = false;
    private String courseId = "";
    private String courseName = "";
    private int totalQuestions = 0;
    /**
     * Set when the mark-for-review button is used and read by the next classification. The
     * question being left becomes markReview instead of skipped, and every classification path
     * clears the flag again.
     */
    private boolean markForReviewPending = false;
    /**
     * Id passed to AssessmentLoadTask when practice-mode Next is pressed. When it is empty, the
     * Next button is hidden after an instant-solution check.
     */
    private String nextBookmarkId = "";
    /**
     * Guards against adding QuizSummaryFragment twice. dismissSubmitFragment clears it, and so
     * does a non-submit Next press.
     */
    private boolean fragmentShown = false;
    /**
     * One map reused for every time update. Each sendTimeSpent call overwrites its three keys.
     */
    Map timeUpdateParams = new HashMap();
    /**
     * Course-quiz flag used for section paging. It is set in onCreate from the category code list
     * or isReviewed, and it is separate from isCourseQuiz, which initData takes from
     * isTimerEnabled.
     */
    private boolean courseQuiz = false;
    private int currentPosition = 0;
    /**
     * Running total of seconds reported through sendTimeSpent, counted online or offline. Seconds
     * dropped because there is no network and offline mode is off are not added.
     */
    private int timeSpentSent = 0;
    /**
     * Number of pager pages. For course quizzes this is the size of the current section, otherwise
     * the whole question count.
     */
    private int pageCount = 0;
    Timer timeUpdateTimer;
    TimerTask timeUpdateTask;
    /**
     * Time of the last periodic report. flushTimeSpent sends only the seconds since this moment.
     */
    long lastTimeUpdateMs = System.currentTimeMillis();
    /**
     * Maps question id to accumulated seconds (Double). trackQuestionTime adds to it,
     * getQuestionTimesJson serialises it, and subtractSentTimes removes what a successful submit
     * carried.
     */
    private final Map questionTimes = new HashMap<>();
    private String currentQuestionId = null;
    /**
     * Start time of the interval now being timed for currentQuestionId. It is null until the first
     * trackQuestionTime call or a quizStarted event.
     */
    private Long questionStartMs = null;
    /**
     * Id of the question on the visible page. Submit and time-up paths pass it to
     * trackQuestionTime to close the open interval.
     */
    private String activeQuestionId = null;
    private String courseType;
    QuizSummaryFragment submitFragment;
    private QuizViewModel quizViewModel;
    private boolean reviewAllowed;
    /**
     * Holds one upload at a time. startUpload cancels any earlier task before it starts a new one.
     */
    private UploadFileTask uploadTask;
    Timer autoSaveTimer;
    TimerTask autoSaveTask;
    private ReportAbuseBottomSheet reportSheet;
    public HashMap languageOptions;
    /**
     * Question targeted by the upload or delete tasks. It is read when the task runs, so a newer
     * chooseFile or deleteUploadedFile call changes which question a pending task reports to.
     */
    private String uploadQuestionId;
    private ProgressDialog progressDialog;
    private ErrorReportTask errorReportTask;

    private ApplicationLevel applicationLevel;
    /**
     * Absolute question index shown at pager position 0. Every pager position is added to it
     * before calling quizDataManager. In course quizzes it is the current section's start index;
     * otherwise it stays 0.
     */
    public static int questionOffset = 0;
    private SessionUtility sessionUtility;
    /**
     * The counters are static so the drawer fragment and summaries can read them. onDestroy resets
     * them because they outlive this instance.
     */
    public static int answeredCount = 0;
    public static int markedForReviewCount = 0;
    public static int answeredAndMarkedCount = 0;
    public static int unansweredCount = 0;
    public static int notVisitedTotal = 0;
    public static int notVisitedCount = 0;
    /**
     * -1 means no pending entry. onMarkForReviewClick and onNextClick turn pendingReviewIndex from
     * an absolute index into a section-relative one by subtracting questionOffset, and then
     * compare it with pendingReviewAnswerIndex.
     */
    public static int pendingReviewIndex = -1;
    public static int pendingReviewAnswerIndex = -1;
    public String quizTitle;
    public String checkAnswerText;
    private QuizReportViewModel reviewViewModel;
    /**
     * Static timer that hides the okGotIt hint five seconds after a section change. It is
     * cancelled and replaced if it fires again.
     */
    public static CountDownTimer nextQuestionTimer;
    private ExamSession quizDataManager;

    private void onDrawerToggleClick(View v) {
        toggleDrawer();
    }

    // --- Initialization & Setup Helpers ---
    private void initViews() {
        binding.headerTitle.setText(quizDataManager.getUserId());
        checkAnswerText = applicationLevel.getLocalizedString(resources.StringRes.check_answer, "check_answer");
        binding.btnCheckAnswer.setText(checkAnswerText);
    }

    /**
     * Copies session values into fields, one getter per field, for example resultsOnly from
     * isAllowBack and isCourseQuiz from isTimerEnabled. Trace a flag through this method, not by
     * its name.
     */
    private void initData() {
        pageTarget = 1;
        previousPage = 1;
        answeredCount = 0;
        unansweredCount = 0;
        // Both not-visited counters start at the full question count. For section-wise non-review
        // runs, onCreate then narrows them to the current section.
        notVisitedCount = quizDataManager.getQuestionCount();
        notVisitedTotal = quizDataManager.getQuestionCount();
        assessmentType = quizDataManager.getMode();
        resultsOnly = quizDataManager.isAllowBack();
        reviewMode = quizDataManager.isSubmitted();
        isCourseQuiz = quizDataManager.isTimerEnabled();
        offlineEnabled = quizDataManager.isPreview();
        preferLocalStorage = quizDataManager.isPaused();
        courseId = quizDataManager.getCourse();
        courseName = quizDataManager.getChapter();
        quizTitle = quizDataManager.getUserId();
        assessmentId = quizDataManager.getExamId();
        // timeOffsetMs comes from getRemainingTime and startTimeMs from getTotalTime. Both feed
        // the elapsed-time formula used for submits and the minimum-time check.
        timeOffsetMs = quizDataManager.getRemainingTime();
        startTimeMs = quizDataManager.getTotalTime();
        courseType = quizDataManager.getSubject();
        languageOptions = quizDataManager.getAnswerMap();
        solutionsEnabled = quizDataManager.isAllowSkip();
        reviewAllowed = quizDataManager.isShowResult();
        practiceMode = quizDataManager.isStarted();
        nextBookmarkId = quizDataManager.getLastSection();
        autoSolutionEnabled = quizDataManager.hasSections();
    }

    /**
     * Builds one SectionQuota per name and flags one of them as current. sectionNames must not be
     * empty, otherwise get(0) throws. In section-wise quizzes the starting section moves forward
     * past sections that have no start index.
     */
    private void initSections() {
        sections = new ArrayList<>();
        for (int i = 0; i < sectionNames.size(); i++) {
            SectionQuota s = new SectionQuota();
            s.setSectionName((String) sectionNames.get(i));
            sections.add(s);
        }
        currentSection = (SectionQuota) sections.get(0);
        currentPosition = 0;
        if (quizDataManager.isSectionWise()) {
            advanceToUnlockedSection();
        }
        ((SectionQuota) sections.get(currentPosition)).setCurrent(true);
    }


    /**
     * Course quizzes resume at the session's current section. The method finds its position, skips
     * locked sections, and takes that section's own time and start index as questionOffset. Other
     * quizzes use a single whole-quiz time.
     */
    private void restoreState() {
        if (courseQuiz) {
            currentSection = quizDataManager.getCurrentSection();
            // indexOfSection returns 0 for an unknown name, so an unmatched section resumes from
            // the first position.
            currentPosition = indexOfSection(currentSection.getSectionName());
            advanceToUnlockedSection();
            remainingTimeMs = quizDataManager.getSectionTimeMillis(currentSection.getSectionName());
            questionOffset = quizDataManager.getSectionStartIndex(currentSection.getSectionName());
        } else {
            remainingTimeMs = quizDataManager.getStartTime();
        }
    }

    /**
     * Moves forward, recursively, until it reaches a section whose start index is not -1, or the
     * last section. For example, with start indexes A=-1, B=-1, C=5 and position 0, it ends on C
     * at position 2. It does not update currentIndex.
     */
    private void advanceToUnlockedSection() {
        if (quizDataManager.getSectionStartIndex(currentSection.getSectionName()) != -1) return;
        if (currentPosition + 1 < sections.size()) {
            currentSection = (SectionQuota) sections.get(currentPosition + 1);
            currentPosition++;
            advanceToUnlockedSection();
        }
    }

    /**
     * Sets the ViewModel's completed flag only for a course quiz that is being answered, that is,
     * not in review mode.
     */
    private void updateSubmitState() {
        if (!reviewMode && courseQuiz) {
            quizViewModel.setCompleted(true);
        } else {
            quizViewModel.setCompleted(false);
        }
    }
    public SectionQuota currentSection;
    private ArrayList sectionNames;

    /**
     * Works out the page count. For course quizzes being answered it is the inclusive size of the
     * section range: start 10 and end 14 give 5, and start == end gives 1. A section with start -1
     * leaves pageCount unchanged. All other cases use the full question count.
     */
    private void computeQuestionCount() {
        if (courseQuiz && !reviewMode) {
            int start = quizDataManager.getSectionStartIndex(currentSection.getSectionName());
            int end = quizDataManager.getSectionEndIndex(currentSection.getSectionName());
            if (start == end && start != -1) {
                pageCount = 1;
            } else if(start != -1) {
                pageCount = (end - start) + 1;
            }
        } else {
            pageCount = quizDataManager.getQuestionCount();
        }
    }

    /**
     * Creates the adapter with the current pageCount and attaches the listener that drives labels,
     * timing, counters and solution loading on every page change.
     */
    private void setupPager() {
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager(), this, this, pageCount);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.e("onPageSelected", position + "called");
                // Converts the pager position to an absolute question index. Every lookup in this
                // callback depends on that index.
                int questionIndex = questionOffset + position;
                // Passes the question's section label, so a pager that crosses a section boundary
                // also switches the highlighted section and its counters.
                selectQuestion(quizDataManager.getQuestionLabel(questionIndex));
                // Next shows "submit" on a section's last question in course quizzes, or on the
                // last page when answering. Otherwise it shows save-and-next. onNextClick later
                // compares this text to decide what the button does.
                if (quizDataManager.getQuestion(questionIndex).isLastQuestionOfSection() && courseQuiz) {
                    binding.btnNext.setText(applicationLevel.getLocalizedString(resources.StringRes.submit, "submit"));
                } else if (!reviewMode && (position == totalQuestions - 1)) {
                    binding.btnNext.setText(applicationLevel.getLocalizedString(resources.StringRes.submit, "submit"));
                } else {
                    binding.btnNext.setText(applicationLevel.getLocalizedString(resources.StringRes.save_and_next, "save_next"));
                }
                activeQuestionId = quizDataManager.getQuestion(questionIndex).getQuestionId();
                // Closes the timing interval of the question being left and opens one for this
                // question.
                trackQuestionTime(activeQuestionId);
                if (!reviewMode) {
                    updateNavButtons(questionIndex);
                    // Dims and disables the language button on questions that have a single
                    // language, so only multi-language questions can switch.
                    if (multiLanguage) {
                        if (quizDataManager.getQuestion(questionIndex).isMultiLangual()) {
                            binding.languageBar.setEnabled(true);
                            binding.languageBar.setAlpha(1f);
                        } else {
                            binding.languageBar.setEnabled(false);
                            binding.languageBar.setAlpha(0.5f);
                        }
                    }
                    if (autoSolutionEnabled) {
                        pagerAdapter.autoShowSolution(questionIndex);
                    }
                    // Must run after the button updates. It classifies the question being left and
                    // moves pageTarget one step in the direction of travel.
                    updateCountersOnPageChange(position);
                    // Questions that show their solution instantly need their page rebuilt and the
                    // solution script reloaded without forcing the answer check.
                    if (quizDataManager.getQuestion(questionIndex).isShowInstantSolution()) {
                        pagerAdapter.notifyDataSetChanged();
                        loadQuestionIntoWebView(quizDataManager.getQuestion(questionIndex).getQuestionId(), Boolean.FALSE);
                    }
                } else {
                    // Review branch: updates the bookmark icon, clears any pending mark, and sets
                    // the review navigation buttons.
                    updateBookmarkIcon(questionIndex);
                    markForReviewPending = false;
                    updateNavForPage(position);
                    int questionNumber = position + 1;
                    String questionId = quizDataManager.getQuestion(questionIndex).getQuestionId();
                    // Solution data is pushed immediately in practice mode, and in review mode
                    // when reviewAllowed is false.
                    if ((reviewMode && !reviewAllowed) || practiceMode) {
                        loadQuestionIntoWebView(questionId, Boolean.TRUE);
                    }
                    // Tracks pageTarget in the same way as updateCountersOnPageChange, without
                    // touching counters. For example, pageTarget 3 and a swipe to position 3
                    // (question 4) give previousPage 2 and pageTarget 4.
                    if (pageTarget == questionNumber) {
                        previousPage -= 1;
                        return;
                    } else if (pageTarget < questionNumber) {
                        previousPage = pageTarget;
                        previousPage -= 1;
                        pageTarget++;
                    } else {
                        previousPage = pageTarget;
                        previousPage -= 1;
                        pageTarget--;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Connects ViewModel events to submission, timing, language and report handling. Call it after
     * setupPager, because the language observer refreshes pagerAdapter.
     */
    private void observeViewModel() {
        quizViewModel.getReviewRequested().observe(this, isCompleted -> {
            if (isCompleted) {
                // If a course quiz has sections left, the timers are stopped and nextEnabled is
                // set. The non-final submit then reports sectionSubmitted, and its onPostExecute
                // opens the next section. Every other case is a final submit.
                if (courseQuiz && currentIndex + 1 < sections.size()) {
                    stopAutoSave();
                    if (quizTimer != null) quizTimer.cancel();
                    quizViewModel.setNextEnabled(true);
                    new SubmitQuizTask(false).execute();
                } else if (isCompleted && (currentIndex + 1) == sections.size() && courseQuiz) {
                    new SubmitQuizTask(true).execute();
                } else {
                    new SubmitQuizTask(true).execute();
                }
            }
            // The summary container is hidden whether or not a submit was requested.
            binding.fragmentContainer.setVisibility(View.GONE);
        });

        quizViewModel.getSubmitRequested().observe(this, isCompleted -> {
            if (isCompleted) {
                // Records the open question interval first, so the submit includes it.
                trackQuestionTime(activeQuestionId);
                if (!isCourseQuiz || !AppUtils.matchesCourseType(courseType)) {
                    new SubmitQuizTask(false).execute();
                }
                // Non-live quizzes clear the answer sheet and finish at once. A SubmitQuizTask
                // still running then skips its onPostExecute, because it checks isFinishing.
                if (!assessmentType.equalsIgnoreCase("live")) {
                    quizDataManager.clearAnswerSheet();
                    finish();
                }
            }
        });

        quizViewModel.getQuizStarted().observe(this, isStarted -> {
            // Restarts the current question's timer when the quiz is flagged as started, so time
            // spent before that is not counted.
            if (isStarted)
                questionStartMs = System.currentTimeMillis();
        });

        // Active language changed
        quizViewModel.getSelectedLanguage().observe(this, lang -> {
            if (lang != null) {
                // Picks the default or alternate translate icon, stores the key, and refreshes the
                // pages so they re-render in the chosen language.
                if (lang.getKey().equalsIgnoreCase("def")) {
                    binding.languageBar.setImageDrawable((ContextCompat.getDrawable(AssessmentPlayerActivity2.this, DrawableRes.ic_translate)));
                } else {
                    binding.languageBar.setImageDrawable((ContextCompat.getDrawable(AssessmentPlayerActivity2.this, DrawableRes.ic_translate_hi)));
                }
                languageKey = lang.getKey();
                pagerAdapter.refreshPages(true);
            }
        });

        quizViewModel.getDescriptionText().observe(this, description -> {
            if (description == null || description.isEmpty()) {
                return;
            }
            // A non-empty description from the report UI is sent through the same path as a direct
            // report.
            onReportSubmitted(description);
        });

        quizViewModel.getMessageText().observe(this, message -> {
            if (message == null || message.isEmpty()) {
                return;
            }
            Toast.makeText(AssessmentPlayerActivity2.this, message, Toast.LENGTH_SHORT).show();
        });
    }

    // --- Click Listeners & Actions ---
    private void bindClickListeners() {
        binding.reportIcon.setOnClickListener(this::onReportButtonClick);
        binding.instructions.setOnClickListener(this::onInstructionsClick);
        binding.languageBottomsheet.setOnClickListener(this::onBottomSheetClick);
        binding.headerBack.setOnClickListener(this::onHeaderBackClick);
        binding.bottomBarReport.setOnClickListener(this::onBottomBarReportClick);
        binding.btnNext.setOnClickListener(this::onNextClick);
        ViewClickUtils.setCustomClickListener(binding.btnMarkOrSubmit, view -> onMarkForReviewClick((View) view));
        binding.btnCheckAnswer.setOnClickListener(this::onCheckAnswerClick);
        binding.prev.setOnClickListener(this::onPrevClick);
        binding.btnClearAnswer.setOnClickListener(this::onClearAnswerClick);
        binding.languageBar.setOnClickListener(this::onLanguageClick);
        binding.txtReportBookmark.setOnClickListener(this::onTxtReportBookmarkClick);
    }

    /**
     * Ignored on instant-solution questions. If an answered question is pending, it is moved once
     * from answered to answered-and-marked; pendingReviewAnswerIndex blocks a second move. The
     * question is then classified directly on a submit page, or the pager advances so the page
     * change classifies it as markReview.
     */
    private kotlin.Unit onMarkForReviewClick(View view) {
        int questionIndex = viewPager.getCurrentItem() + questionOffset;
        if (!quizDataManager.getQuestion(questionIndex).isShowInstantSolution()) {
            if (pendingReviewIndex != -1) {
                // Converts the pending index to a section-relative one. For example,
                // questionOffset 10 and pendingReviewIndex 12 give 2.
                pendingReviewIndex = pendingReviewIndex - questionOffset;
                if (pendingReviewAnswerIndex != pendingReviewIndex) {
                    answeredAndMarkedCount++;
                    pendingReviewAnswerIndex = pendingReviewIndex;
                    answeredCount--;
                }
                ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(pendingReviewIndex)).setQuestionStatus("answeredMarkReview");
                pendingReviewIndex = -1;
            }
            markForReviewPending = true;
            // On the last page no page change follows, so the mark has to be applied here through
            // updateReviewCounters.
            if (binding.btnNext.getText().toString().equalsIgnoreCase(applicationLevel.getLocalizedString(StringRes.submit, "submit"))) {
                updateReviewCounters(quizDataManager.getQuestion(viewPager.getCurrentItem() + questionOffset).getQuestionId());
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
        return null;
    }

    private void onReportButtonClick(View view) {
        reportError();
    }

    private void onInstructionsClick(View view) {
        showInstructionsDialog();
    }

    private void onBottomSheetClick(View view) {
        showQuestionView();
    }

    private void onHeaderBackClick(View view) {
        onBackPressed();
    }

    private void onBottomBarReportClick(View view) {
        reportError();
    }

    /**
     * What the button does depends on its current label. The submit text opens the summary; any
     * other text advances the page, or loads the next bookmark in practice mode.
     */
    private void onNextClick(View view) {
        AppPreferences.INSTANCE.hideKeyboard(this, binding.btnNext);
        if (binding.btnNext.getText().toString().equalsIgnoreCase(applicationLevel.getLocalizedString(StringRes.submit, "submit"))) {
            trackQuestionTime(activeQuestionId);
            // Section-wise quizzes save this section's counters and show QuizSummaryFragment only
            // once, guarded by fragmentShown.
            if (quizDataManager.isSectionWise()) {
                saveSectionSummary();
                binding.fragmentContainer.setVisibility(View.VISIBLE);
                submitFragment = QuizSummaryFragment.newInstance();
                submitFragment.setListener(this);
                if (!fragmentShown) {
                    getSupportFragmentManager().beginTransaction()
                            .add(IdRes.fragment_container, submitFragment)
                            .addToBackStack(null)
                            .commit();
                    fragmentShown = true;
                }
            } else {
                // Quizzes that are not section-wise build a single summary from the static
                // counters, ask the ViewModel to finish, and show the summary sheet with no
                // section name.
                QuizSummaryDataModel summaryDataModel = new QuizSummaryDataModel();
                summaryDataModel.setAnsweredQuestions(answeredCount);
                summaryDataModel.setUnAnsweredQuestions(unansweredCount);
                summaryDataModel.setMarkedForReview(markedForReviewCount);
                summaryDataModel.setAnsweredAndMarkedForReview(answeredAndMarkedCount);
                summaryDataModel.setNotVisited(notVisitedCount);
                quizViewModel.setSectionSummary(summaryDataModel);
                quizViewModel.requestFinish();
                showSectionInfo(null);
            }
        } else {
            if (practiceMode) {
                new AssessmentLoadTask(this, nextBookmarkId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            // Undoes a mark-for-review when Next is used on that same question. The question moves
            // back from answered-and-marked to answered, and the pending answer slot is cleared.
            if (pendingReviewIndex != -1 && !reviewMode) {
                pendingReviewIndex = pendingReviewIndex - questionOffset;
                if (pendingReviewAnswerIndex == pendingReviewIndex) {
                    answeredCount++;
                    answeredAndMarkedCount--;
                    pendingReviewAnswerIndex = -1;
                }
            }
            // Clears fragmentShown so a later submit on this section can show the summary again.
            fragmentShown = false;
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    /**
     * In practice mode this checks the answer and, for instant-solution questions, hides Check.
     * Next is then relabelled to go to the next bookmark, or hidden when no bookmark id exists.
     * Otherwise it acts only while the button shows the check-answer text.
     */
    private void onCheckAnswerClick(View view) {
        int currentItem = viewPager.getCurrentItem();
        String questionId = quizDataManager.getQuestion(currentItem + questionOffset).getQuestionId();
        if (practiceMode) {
            pagerAdapter.checkAnswer(viewPager.getCurrentItem());
            if (quizDataManager.getQuestion(currentItem + questionOffset).isShowInstantSolution()) {
                binding.btnCheckAnswer.setVisibility(View.GONE);
                if (nextBookmarkId.isEmpty()) {
                    binding.btnNext.setVisibility(View.GONE);
                } else {
                    binding.btnNext.setText(getResources().getString(StringRes.next_bookmark));
                    binding.btnNext.setVisibility(View.VISIBLE);
                }
            }
            loadQuestionIntoWebView(questionId, true);
            return;
        }
        if (binding.btnCheckAnswer.getText().toString().equalsIgnoreCase(checkAnswerText)) {
            loadQuestionIntoWebView(questionId, true);
            updateNavButtons(currentItem + questionOffset);
        }
    }

    private void onPrevClick(View view) {
        AppPreferences.INSTANCE.hideKeyboard(this, binding.prev);
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    /**
     * Only acts on questions without an instant solution. A stored non-empty answer is removed
     * from whichever counter matches its status, counted as unanswered, replaced with an empty
     * array, and its option colours are reset. The page's WebView is always told to clear its
     * inputs.
     */
    private void onClearAnswerClick(View view) {
        int questionIndex = viewPager.getCurrentItem() + questionOffset;
        if (!quizDataManager.getQuestion(questionIndex).isShowInstantSolution()) {
            JSONObject answerSheet = quizDataManager.getAnswerSheet();
            String questionId = quizDataManager.getQuestion(questionIndex).getQuestionId();
            if (answerSheet.has(questionId)) {
                try {
                    JSONArray answerArray = quizDataManager.getAnswerArray(questionId);
                    if (answerArray.length() > 0) {
                        // The counter to decrement depends on the status in reviseQuestions:
                        // answeredMarkReview lowers the combined counter, and answered lowers
                        // answeredCount.
                        int reviseQuestionsIndex = AssessmentLeftFragment2.indexOfQuestion(questionId);
                        if (((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseQuestionsIndex)).getQuestionStatus().equalsIgnoreCase("answeredMarkReview")) {
                            answeredAndMarkedCount--;
                        } else if (((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseQuestionsIndex)).getQuestionStatus().equalsIgnoreCase("answered")) {
                            answeredCount--;
                        }
                        ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseQuestionsIndex)).setQuestionStatus("skipped");
                        unansweredCount++;
                        answerSheet.put(questionId, new JSONArray());
                        quizDataManager.updateSectionAttempt(quizDataManager.getQuestion(questionIndex).getSection(), false);
                        ArrayList<OptionsEntity> optionsEntities = quizDataManager.findQuestionById(questionId).getOptions();
                        if (optionsEntities != null) {
                            for (byte i = 0; i < optionsEntities.size(); i++) {
                                optionsEntities.get(i).setColor(ContextCompat.getColor(AssessmentPlayerActivity2.this, ColorRes.dark_grey));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error here is rethrown unchecked instead of being reported to the
                    // user.
                    throw new RuntimeException(e);
                }
            }
            // Page fragments are keyed by question id. A page whose view is not created yet is
            // skipped.
            if (((Fragment) pagerAdapter.fragments.get(questionId)).getView() != null) {
                WebView webView = ((Fragment) pagerAdapter.fragments.get(questionId)).getView().findViewById(IdRes.webview);
                webView.loadUrl("javascript:clearCurrentQuestion()");
            }
        }
    }

    private void onLanguageClick(View view) {
        if (multiLanguage) {
            showLanguageDialog();
        } else {
            Toast.makeText(this, applicationLevel.getLocalizedString(StringRes.test_single_language_message, "test_single_language_message"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles the bookmark based on the local saved flag or the server flag. The icon and the
     * local flag change at once, and the absolute index is passed as a string for the task to
     * parse.
     */
    private void onTxtReportBookmarkClick(View view) {
        int questionIndex = viewPager.getCurrentItem() + questionOffset;
        QuestionEntity question = quizDataManager.getQuestion(questionIndex);
        if (!question.isBookmarkSaved() && !question.isBookmark()) {
            binding.txtReportBookmark.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, DrawableRes.ic_quiz_bookmarked), null, null, null);
            addBookmark(String.valueOf(questionIndex));
            quizDataManager.getQuestion(questionIndex).setBookmarkSaved(true);
        } else {
            binding.txtReportBookmark.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, DrawableRes.ic_quiz_bookmark), null, null, null);
            removeBookmark(String.valueOf(questionIndex));
            quizDataManager.getQuestion(questionIndex).setBookmarkSaved(false);
        }
    }

    // --- Dialogs / Fragments ---
    private void showInstructionsDialog() {
        // Passes the session's getTitle value as the instruction text and asks the dialog to show
        // its default instructions too.
        AssessmentInstructionDialog instructionDialog = new AssessmentInstructionDialog();
        Bundle args = new Bundle();
        args.putBoolean("IS_VIEW_INSTRUCTIONS", true);
        args.putString("ASSESSMENT_INSTRUCTION", quizDataManager.getTitle());
        args.putBoolean("SHOW_DEFAULT_INSTRUCTIONS", true);
        instructionDialog.setArguments(args);
        instructionDialog.show(getSupportFragmentManager(), "AssessmentInstructionDialogFragment");
    }

    private void showLanguageDialog() {
        LanguageSelectionBottomSheet sheet = new LanguageSelectionBottomSheet();
        sheet.show(getSupportFragmentManager(), "LanguageSelectionDialogFragment");
    }

    private void showQuestionView() {
        // The dialog receives the current section name as its only argument.
        QuestionViewDialog fragment = new QuestionViewDialog();
        Bundle bundle = new Bundle();
        bundle.putString("name", currentSection.getSectionName());
        fragment.setArguments(bundle);
        fragment.show(getSupportFragmentManager(), "QuestionViewDialogFragment");
    }

    private void showQuitDialog(String message) {
        QuitQuizDialog dialog = new QuitQuizDialog();
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE", message);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "QuitQuizDialogFragment");
    }

    private void showSuccessDialog() {
        // Dismissable success dialog. Its OK button resets the session and finishes through
        // onConfirmExit.
        String successMessage = applicationLevel.getLocalizedString(StringRes.answerssubmitted, "answerssubmitted");
        new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                .setTitle(applicationLevel.getLocalizedString(StringRes.successfully_submitted, "successfully_submitted"))
                .setMessage(successMessage)
                .setCancelable(true)
                .setPositiveButton(applicationLevel.getLocalizedString(StringRes.ok, "ok"),
                        (dialog, id) -> onConfirmExit(dialog, id)).show();
    }

    /**
     * Saves the current counters first when the requested section is the current one. TIME_LEFT is
     * added only while a countdown is running, and the threshold value only while the minimum time
     * has not yet passed.
     */
    private void showSectionInfo(String name) {
        if (name != null && name.equalsIgnoreCase(currentSection.getSectionName())) {
            saveSectionSummary();
        }
        QuizSummaryBottomSheet sheet = new QuizSummaryBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        if (remainingTimeMs > 0) bundle.putString("TIME_LEFT", binding.timerText.getText().toString());
        if (isSubmitThresholdReached()) {
            bundle.putString("QUIZ_SUBMIT_TIME_THRESHOLD", String.valueOf(quizDataManager.getQuestionCountValue()));
        }
        sheet.setArguments(bundle);
        sheet.show(getSupportFragmentManager(), "SectionInfoDialogFragment");
    }

    // --- File Chooser / Upload ---
    @Override
    public void chooseFile(String questionId) {
        uploadQuestionId = questionId;
        Intent chooseFile = AppUtils.getFileChooserIntent();
        startActivityForResult(Intent.createChooser(chooseFile, applicationLevel.getLocalizedString(StringRes.select_file, "select_file")), 1234);
    }

    @Override
    public void deleteUploadedFile(String questionId) {
        uploadQuestionId = questionId;
        new RemoveUploadedFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // --- Bookmarks ---
    @Override
    public void addBookmark(String questionId) {
        new AddBookmarkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questionId);
    }

    @Override
    public void removeBookmark(String questionId) {
        new RemoveBookmarkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questionId);
    }

    // --- Misc Helpers ---
    private int indexOfSection(String name) {
        for (int i = 0; i < sectionNames.size(); i++) {
            if (((String) sectionNames.get(i)).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns null when the current question has no video detail. The null JSON object causes an
     * exception that the catch block absorbs.
     */
    private String getAssetId() {
        try {
            JSONObject current = currentVideoDetail();
            return current.optString("assetId", null);
        } catch (Exception e) {
            return null;
        }
    }

    private void addVideoThumbnail(QuestionEntity question) {
        String details = question.getVideoSolutionDetail();
        if (TextUtils.isEmpty(details)) return;

        try {
            JSONObject videoSolutionDetails = new JSONObject(details);
            String assetId = getAssetId();
            if (!TextUtils.isEmpty(assetId)) {
                String baseUrl = "https://" + sessionUtility.getDomainName();
                String coverUrl = baseUrl + "/s/videos/" + assetId + "/cover?v=" + getCoverVersion();
                videoSolutionDetails.put("thumbnail", coverUrl);
                question.setVideoSolutionDetail(videoSolutionDetails.toString());
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reads the cover version key from the current video detail. It falls back to 1 when the key
     * or the detail is missing.
     */
    private int getCoverVersion() {
        try {
            return currentVideoDetail().optInt("galridex:coverVersion", 1);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Parses the current page's video solution JSON. It returns null when the text is null, empty
     * or not valid JSON.
     */
    private JSONObject currentVideoDetail() {
        try {
            JSONObject videoData;
            int questionIndex = viewPager.getCurrentItem() + questionOffset;
            String questionId = quizDataManager.getQuestion(questionIndex).getQuestionId();
            String details = quizDataManager.findQuestionById(questionId).getVideoSolutionDetail();

            if (details != null && !details.isEmpty()) {
                videoData = new JSONObject(details);
                return videoData;
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Returns an empty string when the title key is missing, and null when there is no video
     * detail.
     */
    private String getVideoTitle() {
        try {
            JSONObject currentVideoDetail = currentVideoDetail();
            return currentVideoDetail.optString("galridex:title", "");
        } catch (Exception e) {
            return null;
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private String escapeJs(String value) {
        // Backslashes are escaped first so the escapes added later are not doubled. For example
        // it's becomes it\'s, and a newline becomes \n.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * QUESTION_NUM is the zero-based absolute index. QUESTION_ID comes from the adapter for that
     * same index.
     */
    private void reportError() {
        ReportErrorDialogFragment reportDialog = new ReportErrorDialogFragment();
        int questionIndex = viewPager.getCurrentItem();
        String questionId = this.pagerAdapter.getQuestionId(questionIndex + questionOffset);
        Bundle bundle = new Bundle();
        bundle.putString("QUESTION_NUM", String.valueOf(questionIndex + questionOffset));
        bundle.putString("QUESTION_ID", questionId);
        reportDialog.setArguments(bundle);
        reportDialog.show(getSupportFragmentManager(), "ReportErrorDialogFragment");
    }

    @Override
    public String getCourseId() {
        return courseId;
    }

    @Override
    public void showDisabledQuestion(int questionNumber, String message) {
        // Fills the localized message with the question number and reason, then shows the overlay
        // that blocks the page.
        binding.disabledQuestionText.setText(getString(resources.StringRes.quiz_disabled_question_text, questionNumber, message));
        binding.disabledQuestionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Passes allowLocked true so the course-quiz guard is bypassed. onSectionSelected still
     * ignores a position equal to currentIndex.
     */
    public void reopenCurrentSection() {
        sectionListener.onSectionSelected(currentSection, currentPosition, true);
    }

    @Override
    public void hideDisabledQuestion() {
        binding.disabledQuestionLayout.setVisibility(View.GONE);
    }

    /**
     * Sends an error report. params[0] is the description and params[1] the question id. The
     * result is one of three string codes that onPostExecute switches on.
     */
    public class ErrorReportTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this)) {
                    return "no_internet";
                }
                ApiResponse httpResponse;

                Map map = new HashMap();
                map.put("title", quizTitle);
                // On the course platform the report carries the question id. Otherwise it carries
                // the one-based number questionOffset + pageTarget.
                if (sessionUtility.isCoursePlatform()) {
                    map.put("qid", params[1]);
                } else {
                    map.put("qno", String.valueOf(questionOffset + pageTarget));
                }
                map.put("description", params[0]);
                httpResponse = ApiClient.postForm("/assessments/" + assessmentId + "/errorReport", map);

                if (httpResponse.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The report sheet's submit button is re-enabled for every result. The sheet closes
            // only on success or when there is no network.
            if (reportSheet != null) reportSheet.enableSubmit();
            switch (result) {
                case "true":
                    if (reportSheet != null) reportSheet.dismiss();
                    Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.error_reported_msg, "error_reported_msg"), Toast.LENGTH_SHORT).show();
                    break;
                case "false":
                    Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    if (reportSheet != null) reportSheet.dismiss();
                    Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Shows the filled icon if either the local saved flag or the server flag is set.
     */
    private void updateBookmarkIcon(int i) {
        if (!(quizDataManager.getQuestion(i).isBookmarkSaved()) && !(quizDataManager.getQuestion(i).isBookmark()))
            binding.txtReportBookmark.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(AssessmentPlayerActivity2.this, DrawableRes.ic_quiz_bookmark), null, null, null);
        else {
            binding.txtReportBookmark.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(AssessmentPlayerActivity2.this, DrawableRes.ic_quiz_bookmarked), null, null, null);
        }
    }

    @Override
    public boolean isDownloadAllowed() {
        return isCourseQuiz && offlineEnabled;
    }

    @Override
    public void onQuestionViewed(String questionId) {
        // The page is loaded without the solution once per activity, and never when reviewAllowed
        // is set.
        boolean submittedOrPreview = questionSubmitted || reviewAllowed;
        if (!submittedOrPreview) {
            loadQuestionIntoWebView(questionId, false);
            questionSubmitted = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = data.getData();
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                long size = cursor.getLong(sizeIndex);
                String name = cursor.getString(nameIndex);
                startUpload(uri, size, name);
            } catch (Exception exc) {
                Toast.makeText(this, applicationLevel.getLocalizedString(StringRes.open_file_error, "open_file_error"), Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startUpload(Uri fileUri, long fileLength, String fileName) {
        if (uploadTask != null) uploadTask.cancel(true);
        uploadTask = new UploadFileTask(fileUri, fileLength, fileName);
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the multipart body by hand with a fixed boundary and streams the file in fixed-length
     * mode. The declared length must therefore equal the header bytes plus the file plus the
     * closing boundary exactly.
     */
    private class UploadFileTask extends AsyncTask<Void, Void, String> {
        private Uri fileUri;
        private long fileSize;
        private Dialog uploadDialog;
        private String fileName;
        private JSONObject uploadedFile;

        /**
         * Runs on the caller's thread, so the progress dialog is created there. onPreExecute then
         * shows it.
         */
        private UploadFileTask(Uri fileUri, long size, String fileName) {
            this.fileUri = fileUri;
            this.fileSize = size;
            this.fileName = fileName;
            this.uploadDialog = new Dialog(AssessmentPlayerActivity2.this);
            this.uploadDialog.setContentView(LayoutRes.upload_file_progress);
            TextView label = uploadDialog.findViewById(IdRes.label);
            label.setText(applicationLevel.getLocalizedString(StringRes.uploading_file, "uploading_file"));
        }

        /**
         * Accepts a host only if the certificate it presented is valid for that host name.
         */
        private static boolean verifyHost(String hostname, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpsURLConnection httpsURLConnection = null;

            String uploadEndPoint = "courses/" + courseId + "/assessments/" + assessmentId + "/questions/" + uploadQuestionId + "/mobile/upload";
            String uploadUrl = AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + uploadEndPoint +
                    "?orgId=" + applicationLevel.getOrgId() + "&userId=" + applicationLevel.getUserId() + "&authToken=" + applicationLevel.getAuthToken() +
                    "&mobile=mobile&version=" + applicationLevel.getVersion();

            // This is a static setting, so it turns off redirect following for every
            // HttpURLConnection created afterwards in the process.
            HttpsURLConnection.setFollowRedirects(false);

            String LINE_FEED = "\r\n";
            String START_LINE = "--";
            String END_LINE = "--\r\n";
            String METADATA_FIELD_NAME = "metadata";
            String FILE_FIELD_NAME = "fileToUpload";
            String BOUNDARY = "---------------------------boundary";
            String CONTENT_TYPE = "multipart/form-data; boundary=" + BOUNDARY;

            String ls = LINE_FEED;
            String ls2 = ls + START_LINE + BOUNDARY + END_LINE;

            try {
                URL url = new URL(uploadUrl);
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setRequestProperty("Content-Type", CONTENT_TYPE);
                httpsURLConnection.setDoOutput(true);

                StringBuilder payload = new StringBuilder();
                // The first part is an empty metadata field. Its header is followed by a blank
                // line and an empty value line.
                payload.append(START_LINE).append(BOUNDARY).append(LINE_FEED);
                payload.append("Content-Disposition: form-data; name=\"").append(METADATA_FIELD_NAME).append("\"").append(LINE_FEED);
                payload.append(LINE_FEED);
                payload.append(LINE_FEED);

                payload.append(START_LINE).append(BOUNDARY).append(LINE_FEED);
                payload.append("Content-Disposition: form-data; name=\"").append(FILE_FIELD_NAME).append("\"; filename=")
                        .append("\"").append(fileName).append("\"").append(LINE_FEED);
                payload.append("Content-Type: ").append("application/octet-stream").append(LINE_FEED);
                payload.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                // With the 35-character boundary, ls2 is 2+2+35+4 = 43 bytes, so a 1000-byte file
                // gives requestLength 1043. That number is also written as a Content-length line
                // inside the part headers.
                long requestLength = fileSize;
                requestLength += ls2.length();
                String contentLength = requestLength + ls;
                payload.append("Content-length: ").append(contentLength);
                payload.append(ls);

                // Adds the header text length. writeBytes writes one byte per char, so
                // payload.length() matches the bytes actually sent.
                long finalLength = requestLength + payload.length();

                httpsURLConnection.setRequestProperty("Content-length", finalLength + "");
                httpsURLConnection.setFixedLengthStreamingMode((int) finalLength);
                httpsURLConnection.setHostnameVerifier((hostname, sslSession) -> verifyHost(hostname, sslSession));

                httpsURLConnection.connect();

                // The headers are sent first, then the file in 1 KB chunks, each flushed, then the
                // closing boundary.
                DataOutputStream outputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
                outputStream.writeBytes(payload.toString());
                outputStream.flush();

                byte buffer[] = new byte[1024];
                BufferedInputStream fileInputStream = new BufferedInputStream(getContentResolver().openInputStream(fileUri));
                while (true) {
                    int count = fileInputStream.read(buffer);
                    if (count != -1) {
                        outputStream.write(buffer, 0, count);
                        outputStream.flush();
                    } else {
                        break;
                    }
                }

                outputStream.writeBytes(ls2);
                outputStream.flush();
                outputStream.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                String responseLine;

                StringBuilder responseData = new StringBuilder();
                while ((responseLine = reader.readLine()) != null)
                    responseData.append(responseLine);

                // Returns "true" whenever the response parses. uploadedFile is set only when the
                // response flag is true, and onPostExecute also needs it to be non-null.
                JSONObject json = new JSONObject(responseData.toString());
                boolean success = json.optBoolean("response", false);
                if (success)
                    uploadedFile = json.getJSONObject("file");
                return "true";
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (uploadDialog != null && uploadDialog.isShowing()) {
                uploadDialog.dismiss();
            }
            // On success the returned file JSON is stored for the question and the pages are
            // refreshed without a language change. Any other result shows a generic error.
            if (result.equals("true") && uploadedFile != null) {
                try {
                    quizDataManager.putExtraJson(uploadQuestionId, uploadedFile);
                    pagerAdapter.refreshPages(false);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            uploadDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Bookmarks the question at the given absolute index. Group questions send the group id plus
     * the sub-question id. The server message is kept for the toast.
     */
    private class AddBookmarkTask extends AsyncTask<String, Void, String> {

        String responseMessage;

        @Override
        protected String doInBackground(String... position) {
            if (AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this)) {
                QuestionEntity question = quizDataManager.getQuestion(Integer.parseInt(position[0]));
                Map params = new HashMap();
                params.put("courseId", courseId);
                params.put("assessmentId", assessmentId);
                if (question.isGroupQuestion()) {
                    params.put("questionId", question.getGroupId());
                    params.put("subQuestionId", question.getQuestionId());
                } else {
                    params.put("questionId", question.getQuestionId());
                }
                try {
                    ApiResponse response = ApiClient.postForm("bookmark/assessment/question/add", params);
                    // Only a 200 with a true response flag stores the returned bookmark id and
                    // marks the question as bookmarked. A false flag still keeps the server
                    // message.
                    if (response.getStatusCode() == 200) {
                        JSONObject resultJson = new JSONObject(response.getBody());
                        responseMessage = resultJson.getString("message");
                        boolean success = resultJson.getBoolean("response");
                        if (success) {
                            question.setBookMarkId(resultJson.getString("id"));
                            question.setBookmark(true);
                            return "true";
                        } else {
                            return "false";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("true")) {
                Toast.makeText(AssessmentPlayerActivity2.this, responseMessage, Toast.LENGTH_SHORT).show();
            } else if (result.equals("no_internet")) {
                Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else if (responseMessage != null) {
                Toast.makeText(AssessmentPlayerActivity2.this, responseMessage, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the bookmark by the id stored on the question when it was added. The server flag is
     * cleared only on a 200 response.
     */
    private class RemoveBookmarkTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... position) {
            if (AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this)) {
                QuestionEntity question = quizDataManager.getQuestion(Integer.parseInt(position[0]));
                Map params = new HashMap();
                params.put("id", question.getBookMarkId());
                try {
                    ApiResponse response = ApiClient.postForm("bookmark/delete", params);
                    if (response.getStatusCode() == 200) {
                        question.setBookmark(false);
                        return "true";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("true")) {
                Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.bookmark_removed_msg, "bookmark_removed_msg"), Toast.LENGTH_SHORT).show();
            } else if (result.equals("no_internet")) {
                Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // --- Submit Task ---
    private class SubmitQuizTask extends AsyncTask<Void, Void, String> {
        boolean finalSubmit;
        /**
         * If a request throws, submitResponse keeps its previous value; for the first request that
         * is this default code.
         */
        ApiResponse submitResponse = new ApiResponse("", AppUtils.defaultResponseCode);
        long elapsedTime;
        String answersJson;

        SubmitQuizTask(boolean finalSubmit) {
            this.finalSubmit = finalSubmit;
            // Captured on the UI thread when the task is created. For example, now 1,000,000,
            // start 900,000 and offset 5,000 give 105,000 ms.
            elapsedTime = new Date().getTime() - startTimeMs + timeOffsetMs;
            answersJson = quizDataManager.getAnswerSheet() != null ? quizDataManager.getAnswerSheet().toString() : null;
        }

        @Override
        protected String doInBackground(Void... params) {
            Map submitParams = new HashMap();
            submitParams.put("totalTime", "" + elapsedTime);
            // Takes a snapshot of the times being sent. A successful request subtracts only these
            // amounts, so seconds added during the request stay for the next submit.
            Map sent = new HashMap<>(questionTimes);
            submitParams.put("userQuestionTime", getQuestionTimesJson());
            if (isCourseQuiz) {
                submitParams.put("courseId", courseId);
            }
            // nextEnabled marks a section-end submit, which tells the server which section was
            // submitted.
            if ((Boolean) quizViewModel.getNextEnabled().getValue()) {
                submitParams.put("sectionSubmitted", currentSection.getSectionName());
            }
            if (answersJson != null) {
                submitParams.put("answers", answersJson);
                try {
                    if (isCourseQuiz && quizDataManager.isReady())
                        submitParams.put("hasSubjectiveQuestions", "true");
                    submitResponse = ApiClient.postForm("assessments/" + assessmentId + "/questions/attempted/update", submitParams);
                } catch (IllegalStateException | IOException ex) {
                    ex.printStackTrace();
                }
                // The question times are reduced only after the server accepts the answers. A
                // final submit then sends a second request with course parameters only.
                if (submitResponse.getStatusCode() == 200) {
                    subtractSentTimes(sent);
                    if (finalSubmit) {
                        submitParams.clear();
                        if (isCourseQuiz) {
                            submitParams.put("courseId", courseId);
                            submitParams.put("apiVersion", "2");
                        }
                        try {
                            submitResponse = ApiClient.postForm("v1/assessments/" + assessmentId.trim() + "/submit", submitParams);
                        } catch (IllegalStateException | IOException ex) {
                            ex.printStackTrace();
                        }
                        if (submitResponse.getStatusCode() == 200) {
                            if (isCourseQuiz) {
                                submitMessage = submitResponse.getBody();
                            }
                            return "true";
                        }
                        return "false";
                    } else {
                        return "true";
                    }
                } else if (submitResponse.getBody().trim().equals("Auth token do not match")) {
                    return submitResponse.getBody();
                } else if (submitResponse.getStatusCode() != 200 && !AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this)) {
                    AssessmentPlayerActivity2.this.failedSubmitCount++;
                    return "no_internet";
                } else {
                    if (submitResponse.getStatusCode() != 200) AssessmentPlayerActivity2.this.failedSubmitCount++;
                    return "false";
                }
            } else if (finalSubmit) {
                return "false";
            } else {
                return "true";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (finalSubmit) {
                stopAutoSave();
                if (quizTimer != null) quizTimer.cancel();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(AssessmentPlayerActivity2.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(applicationLevel.getLocalizedString(StringRes.saving, "saving"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else if ((Boolean) quizViewModel.getNextEnabled().getValue()) {
                stopAutoSave();
                if (quizTimer != null) quizTimer.cancel();
            }
        }

        String submitMessage;

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Does nothing once the activity is finishing, for example after the submit observer
            // already called finish.
            if (isFinishing())
                return;
            if (finalSubmit) {
                dismissProgress();
                if (result.equals("true")) {
                    // Course quizzes stop time reporting, then show the live message, the
                    // subjective-review notice or the standard success dialog. All three reset the
                    // session and finish on OK.
                    if (isCourseQuiz) {
                        stopTimeUpdates();
                        if (assessmentType.equalsIgnoreCase("live")) {
                            // Live quizzes show the session's getSelectedId text when it is
                            // non-empty, and the default submitted message otherwise.
                            String message = (quizDataManager.getSelectedId() != null && !quizDataManager.getSelectedId().isEmpty()) ? quizDataManager.getSelectedId() : applicationLevel.getLocalizedString(StringRes.answerssubmitted, "answerssubmitted");
                            new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                    .setTitle(applicationLevel.getLocalizedString(StringRes.successfully_submitted, "successfully_submitted"))
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton(applicationLevel.getLocalizedString(StringRes.ok, "ok"),
                                            (dialog, id) -> exitAfterOk(dialog, id)
                                    ).show();
                        } else if (quizDataManager.isReady()) {
                            new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                    .setTitle(applicationLevel.getLocalizedString(StringRes.successfully_submitted, "successfully_submitted"))
                                    .setMessage(applicationLevel.getLocalizedString(StringRes.subjective_question_on_submit_msg, "subjective_question_on_submit_msg"))
                                    .setCancelable(false)
                                    .setPositiveButton(applicationLevel.getLocalizedString(StringRes.ok, "ok"),
                                            (dialog, id) -> exitAfterSubjectiveOk(dialog, id)
                                    ).show();
                        } else {
                            showSuccessDialog();
                        }
                    } else {
                        // Other quizzes record the submitted id in AssessmentDetailActivity. Live
                        // ones without resultsOnly get a dismissable custom-message dialog.
                        AssessmentDetailActivity.submittedAssessmentId = assessmentId;
                        if (assessmentType.equalsIgnoreCase("live")) {
                            String message = (quizDataManager.getSelectedId() != null && !quizDataManager.getSelectedId().isEmpty()) ? quizDataManager.getSelectedId() : applicationLevel.getLocalizedString(StringRes.answerssubmitted, "answerssubmitted");
                            if (resultsOnly) {
                                showSuccessDialog();
                            } else {
                                new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                        .setTitle(applicationLevel.getLocalizedString(StringRes.successfully_submitted, "successfully_submitted"))
                                        .setMessage(message)
                                        .setCancelable(true)
                                        .setPositiveButton(applicationLevel.getLocalizedString(StringRes.ok, "ok"),
                                                (dialog, id) -> exitAfterLiveOk(dialog, id)
                                        ).show();
                            }
                        } else {
                            showSuccessDialog();
                        }
                    }
                } else {
                    Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            } else {
                if (result.equals("true")) {
                    // A successful section-end submit in a course quiz opens the next section,
                    // loads its stored counters, resets nextEnabled, marks the section submitted
                    // and starts its timer. When previousEnabled is set, it also shows the hint
                    // for five seconds.
                    if ((Boolean) quizViewModel.getNextEnabled().getValue() && courseQuiz) {
                        dismissProgress();
                        if (currentIndex + 1 < sections.size()) {
                            currentPosition = currentIndex + 1;
                            sectionListener.onSectionSelected((SectionQuota) sections.get(currentIndex + 1), currentIndex + 1, true);
                            loadSummary();
                            quizViewModel.setNextEnabled(false);
                            quizViewModel.setSubmitted(true);
                            startSectionTimer();
                            if ((Boolean) quizViewModel.getPreviousEnabled().getValue()) {
                                binding.okGotIt.setVisibility(View.VISIBLE);
                                if (nextQuestionTimer != null) nextQuestionTimer.cancel();
                                nextQuestionTimer = new HintHideTimer(5000, 1000);
                                nextQuestionTimer.start();
                            }
                        }
                    } else if ((Boolean) quizViewModel.getPreviousEnabled().getValue()) {
                        quizViewModel.setPreviousEnabled(false);
                    }
                } else if (result.equals("Auth token do not match")) {
                    cancel(true);
                    quizDataManager.clearAnswerSheet();
                    sessionUtility.logout("");
                    AssessmentPlayerActivity2.this.finish();
                } else if (failedSubmitCount == 1) {
                    if (result.equals("false")) {
                        Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                    } else if (result.equals("no_internet")) {
                        Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.no_internet_message_while_submitting_test, "no_internet_message_while_submitting_test"), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        /**
         * Each OK handler resets the session singleton before finishing, so the next quiz starts
         * clean.
         */
        private void exitAfterOk(DialogInterface dialog, int id) {
            quizDataManager.reset();
            dialog.dismiss();
            AssessmentPlayerActivity2.this.finish();
        }

        private void exitAfterSubjectiveOk(DialogInterface dialog, int id) {
            quizDataManager.reset();
            dialog.dismiss();
            AssessmentPlayerActivity2.this.finish();
        }

        private void exitAfterLiveOk(DialogInterface dialog, int id) {
            quizDataManager.reset();
            dialog.dismiss();
            AssessmentPlayerActivity2.this.finish();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void onConfirmExit(DialogInterface dialog, int id) {
        quizDataManager.reset();
        dialog.dismiss();
        this.finish();
    }

    /**
     * Subtracts the sent seconds from the live totals. For example, 12.0 sent with 15.5 current
     * leaves 3.5; if current is 12.0 or less, the entry is removed.
     */
    private void subtractSentTimes(Map sent) {
        for (Iterator it = sent.keySet().iterator(); it.hasNext(); ) {
            String qid = (String) it.next();
            double sentValue = (Double) sent.get(qid);
            double current = (Double) questionTimes.getOrDefault(qid, 0.0);
            if (current > sentValue) questionTimes.put(qid, current - sentValue);
            else questionTimes.remove(qid);
        }
    }

    /**
     * Recreates the adapter with the shared listener and ViewModel and submits the sections list.
     */
    private void showSectionList() {
        sectionListAdapter = new SectionListAdapter(sectionListener, quizViewModel);
        binding.sectionList.setAdapter(sectionListAdapter);
        sectionListAdapter.submitList(sections);
        sectionListAdapter.notifyDataSetChanged();
    }

    /**
     * Starts every section with all questions not visited. The seventh constructor argument is the
     * not-visited count, in the same position toggleDrawer uses.
     */
    private void buildSummaryList() {
        List summaries = new ArrayList();
        for (int i = 0; i < sections.size(); i++) {
            String sec = ((SectionQuota) sections.get(i)).getSectionName();
            int questionCount = quizDataManager.getSectionQuestionCount(sec);
            summaries.add(new QuizSummaryDataModel(sec, questionCount, 0, 0, 0, 0, questionCount, false, false));
        }
        quizViewModel.setQuizSummaries(summaries);
    }

    /**
     * Defines how sections switch, then shows the list. It must run after setupPager, because the
     * listener resizes pagerAdapter.
     */
    private void setupSectionList() {
        sectionListener = new ItemActionListener() {
            @Override
            public void onSectionInfoClick(SectionQuota section, int position) {
                showSectionInfo(((SectionQuota) sections.get(position)).getSectionName());
            }

            @Override
            public void onSectionSelected(SectionQuota section, int position, boolean allowLocked) {
                // Course quizzes ignore user taps, which pass allowLocked false. Only code paths
                // that pass true can change the section.
                if (courseQuiz && !allowLocked) return;
                if (position != currentIndex) {
                    SectionQuota s = (SectionQuota) sections.get(position);
                    ((SectionQuota) sections.get(currentIndex)).setCurrent(false);
                    int questionPosition = quizDataManager.getObjectiveIndex(s.getSectionName());
                    // A section with no objective question index shows an error and does not
                    // switch.
                    if (questionPosition == -1) {
                        Toast.makeText(AssessmentPlayerActivity2.this, getResources().getString(StringRes.no_question_error), Toast.LENGTH_SHORT).show();
                    } else {
                        // A section change made by the user saves the counters of the section
                        // being left. Changes forced with allowLocked skip this save.
                        if (!allowLocked && !reviewMode && quizDataManager.isSectionWise()) saveSectionSummary();
                        currentIndex = position;
                        currentSection = s;
                        ((SectionQuota) sections.get(position)).setCurrent(true);
                        if (quizDataManager.isSectionWise()) loadSummary();
                        // Course quizzes repopulate the pager with the new section's range, reset
                        // page tracking to 1 and jump to page 0. Other quizzes jump to the
                        // section's first index in the single global pager.
                        if (courseQuiz) {
                            questionOffset = quizDataManager.getSectionStartIndex(currentSection.getSectionName());
                            computeQuestionCount();
                            pagerAdapter.setPageCount(pageCount);
                            pageTarget = 1;
                            previousPage = 1;
                            pagerAdapter.notifyDataSetChanged();
                            goToPage(0, allowLocked);
                        } else {
                            goToPage(questionPosition, allowLocked);
                        }
                        sectionListAdapter.submitList(sections);
                        sectionListAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        showSectionList();

    }

    /**
     * Called with the newly shown question's section label. In section-wise quizzes it switches
     * the current section and swaps in that section's counters when the pager crosses a boundary.
     */
    public void selectQuestion(String section) {
        if (!section.equalsIgnoreCase(currentSection.getSectionName())) {
            int sectionIndex = indexOfSection(section);
            if (sectionIndex >= 0 && quizDataManager.isSectionWise()) {
                if (!reviewMode) saveSectionSummary();
                ((SectionQuota) sections.get(currentIndex)).setCurrent(false);
                currentIndex = sectionIndex;
                currentSection = (SectionQuota) sections.get(sectionIndex);
                ((SectionQuota) sections.get(sectionIndex)).setCurrent(true);
                sections.get(sectionIndex);
                sectionListAdapter.submitList(sections);
                sectionListAdapter.notifyDataSetChanged();
                if (!isReviewMode()) {
                    loadSummary();
                }
            }
        }
    }

    /**
     * Writes the static counters into the current section's summary and moves that entry to the
     * front of the list. The list must contain the current section; otherwise index stays -1 and
     * get throws.
     */
    private void saveSectionSummary() {
        List summaries = (List) quizViewModel.getSectionSummaries().getValue();
        int index = -1;
        for (int i = 0; i < summaries.size(); i++) {
            if (Objects.equals(currentSection.getSectionName(), ((QuizSummaryDataModel) summaries.get(i)).getSectionName())) {
                index = i;
                break;
            }
        }
        QuizSummaryDataModel updated = (QuizSummaryDataModel) summaries.get(index);
        updated.setAnsweredQuestions(answeredCount);
        updated.setUnAnsweredQuestions(unansweredCount);
        updated.setMarkedForReview(markedForReviewCount);
        updated.setAnsweredAndMarkedForReview(answeredAndMarkedCount);
        updated.setNotVisited(notVisitedCount);
        updated.setAttempted(true);
        summaries.remove(index);
        summaries.add(0, updated);
        quizViewModel.setQuizSummaries(summaries);
    }

    /**
     * Loads the current section's stored counters back into the static fields. The condition holds
     * unless review and practice are both on. In course quizzes totalQuestions becomes the
     * section's question count.
     */
    private void loadSummary() {
        if (!reviewMode || !practiceMode) {
            QuizSummaryDataModel summary = quizViewModel.findSummaryBySection(currentSection.getSectionName());
            answeredCount = summary.getAnsweredQuestions();
            unansweredCount = summary.getUnAnsweredQuestions();
            markedForReviewCount = summary.getMarkedForReview();
            answeredAndMarkedCount = summary.getAnsweredAndMarkedForReview();
            notVisitedCount = summary.getNotVisited();
            if (courseQuiz)
                totalQuestions = summary.getNumberOfQuestions();
            notVisitedTotal = notVisitedCount;
        }
    }

    /**
     * Builds the video player intent for the current page's video solution. It points at the
     * stream URL for that asset, with playback extras that turn off downloading, discussion and
     * forced completion.
     */
    public Intent buildVideoIntent() {
        String assetId = getAssetId();
        Intent videoIntent = new Intent(this, ExoPlayerActivity.class);
        videoIntent.setData(Uri.parse(AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + "livesession/" + assetId + "/index.m3u8?mobile=mobile&os=android&authToken=" + applicationLevel.getAuthToken() +
                "&userId=" + applicationLevel.getUserId() + "&orgId=" + applicationLevel.getOrgId() + "&courseId=" + courseId + "&assetId=" + assetId));
        videoIntent.putExtra("FORCE_VIDEO_COMPLETION", false);
        videoIntent.putExtra("IS_DOWNLOADED", false);
        videoIntent.putExtra("INDEX", "disable");
        videoIntent.putExtra("IS_COMPLETED", false);
        videoIntent.putExtra("COURSE_ID", courseId);
        videoIntent.putExtra("COURSE_TYPE", courseType);
        videoIntent.putExtra("SEEK_TO", 0);
        videoIntent.putExtra("ITEM_TITLE", getVideoTitle());
        videoIntent.putExtra("IS_SAMPLE", false);
        videoIntent.putExtra("ALLOW_DISCUSSION", false);
        videoIntent.putExtra("ALLOW_WATER_MARK", true);
        videoIntent.putExtra("ITEM_ID", assetId);
        videoIntent.putExtra("VIDEO_DURATION", 0);
        videoIntent.putExtra("QUIZ_VIDEO_SOLUTION", true);
        videoIntent.putExtra("IS_ITEM_DOWNLOADED", false);
        videoIntent.putExtra("IS_ITEM_DOWNLOADABLE", false);
        videoIntent.setAction("com.google.android.exoplayer.demo.action.VIEW");
        return videoIntent;
    }

    /**
     * Same summary flow as onNextClick but using replace. Quizzes that are not section-wise only
     * request review through the ViewModel.
     */
    public void showSubmitFragment() {
        if (quizDataManager.isSectionWise()) {
            saveSectionSummary();
            binding.fragmentContainer.setVisibility(View.VISIBLE);
            if (!fragmentShown) {
                submitFragment = QuizSummaryFragment.newInstance();
                submitFragment.setListener(this);
                getSupportFragmentManager().beginTransaction()
                        .replace(IdRes.fragment_container, submitFragment)
                        .addToBackStack(null)
                        .commit();
                fragmentShown = true;
            }
        } else {
            quizViewModel.requestReview();
        }
    }

    @Override
    public String getLanguageKey() {
        return languageKey;
    }

    /**
     * Skipped in practice mode or when tracking is disabled. The first report comes after 60
     * seconds and then one every 60 seconds.
     */
    private void startTimeUpdates() {
        if (practiceMode || quizDataManager.isTrackingDisabled()) return;
        timeUpdateTimer = new Timer();
        lastTimeUpdateMs = System.currentTimeMillis();
        createTimeUpdateTask();
        timeUpdateTimer.schedule(timeUpdateTask, 60000, 60000);
    }

    /**
     * Autosave fires every 30 seconds after a 30-second delay, under the same practice and
     * tracking guard.
     */
    private void startAutoSave() {
        if (practiceMode || quizDataManager.isTrackingDisabled()) return;
        autoSaveTimer = new Timer();
        createAutoSaveTask();
        autoSaveTimer.schedule(autoSaveTask, 30000, 30000);
    }

    private void stopAutoSave() {
        if (practiceMode || quizDataManager.isTrackingDisabled()) return;
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }
    }

    private void stopTimeUpdates() {
        if (practiceMode || quizDataManager.isTrackingDisabled()) return;
        if (timeUpdateTimer != null) {
            timeUpdateTimer.cancel();
            timeUpdateTimer = null;
        }
    }

    /**
     * The task runs on the Timer thread and hands off to a new thread. A submit is attempted only
     * while the activity is resumed.
     */
    private void createAutoSaveTask() {
        autoSaveTask = new TimerTask() {
            @Override
            public void run() {
                new Thread(() -> {
                    if (activityVisible) {
                        new SubmitQuizTask(false).execute();
                    }
                }).start();
            }
        };
    }

    /**
     * Classifies the question being left as skipped, or as markReview when a mark is pending, if
     * it was still not_visited. The lookup uses previousPage as a zero-based page index. For
     * example, goToPage(5) from pageTarget 2 sets previousPage 2; then position 5 matches
     * pageTarget 6, previousPage becomes 1, and page 1 (the one left) is classified.
     */
    private void updateCountersOnPageChange(int position) {
        int questionPosition = position + 1;
        int previousIndex;
        int reviseIndex;
        if (pageTarget == questionPosition) {
            previousPage -= 1;
            if (previousPage != -1) previousIndex = findReviseStatusIndex(previousPage);
            else previousIndex = findReviseStatusIndex(pageTarget);
            reviseIndex = previousIndex;
            if ((reviseIndex != -1) && ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseIndex)).getQuestionStatus().equals("not_visited")) {
                notVisitedCount--;
                notVisitedTotal--;
                if (markForReviewPending) {
                    markedForReviewCount++;
                    ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseIndex)).setQuestionStatus("markReview");
                } else {
                    unansweredCount++;
                    ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseIndex)).setQuestionStatus("skipped");
                }
            }
            markForReviewPending = false;
        } else if (pageTarget < questionPosition) {
            previousPage = pageTarget - 1;
            if (previousPage != -1) previousIndex = findReviseStatusIndex(previousPage);
            else previousIndex = findReviseStatusIndex(pageTarget);
            reviseIndex = previousIndex;
            if ((reviseIndex != -1) && ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseIndex)).getQuestionStatus().equals("not_visited")) {
                notVisitedCount--;
                notVisitedTotal--;
                if (markForReviewPending) {
                    markedForReviewCount++;
                    ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseIndex)).setQuestionStatus("markReview");
                } else {
                    unansweredCount++;
                    ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseIndex)).setQuestionStatus("skipped");
                }
            }
            pageTarget++;
            markForReviewPending = false;
        } else {
            previousPage = pageTarget - 1;
            if (previousPage != -1) previousIndex = findReviseStatusIndex(previousPage);
            else previousIndex = findReviseStatusIndex(pageTarget);
            reviseIndex = previousIndex;
            if ((reviseIndex != -1) && ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseIndex)).getQuestionStatus().equals("not_visited")) {
                notVisitedCount--;
                notVisitedTotal--;
                if (markForReviewPending) {
                    markedForReviewCount++;
                    ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseIndex)).setQuestionStatus("markReview");
                } else {
                    unansweredCount++;
                    ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseIndex)).setQuestionStatus("skipped");
                }
            }
            pageTarget--;
            markForReviewPending = false;
        }
    }

    /**
     * Runs on the Timer thread. The timestamp is posted to the UI thread, while the 60-second
     * report is sent synchronously on the timer thread.
     */
    private void createTimeUpdateTask() {
        timeUpdateTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> lastTimeUpdateMs = System.currentTimeMillis());
                sendTimeSpent(60);
            }
        };
    }

    /**
     * With network it posts the seconds to the course time endpoint. Without network it stores
     * them locally only when offline mode is on; otherwise they are dropped and not counted.
     */
    private void sendTimeSpent(int seconds) {
        if (AppUtils.isNetworkAvailable(this)) {
            timeSpentSent += seconds;
            timeUpdateParams.put("itemId", assessmentId);
            timeUpdateParams.put("time", String.valueOf(seconds));
            timeUpdateParams.put("apiVersion", "2");
            try {
                ApiClient.postForm("/courses/" + courseId + "/time/update", timeUpdateParams);
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
            }
        } else if (offlineEnabled) {
            timeSpentSent += seconds;
            sessionUtility.updateCourseItemTime(courseId, assessmentId, seconds);
        }
    }

    /**
     * The index is section-relative. The offset is added before looking up the question's position
     * in reviseQuestions.
     */
    private int findReviseStatusIndex(int index) {
        int questionIndex = questionOffset + index;
        return AssessmentLeftFragment2.indexOfQuestion(quizDataManager.getQuestion(questionIndex).getQuestionId());
    }

    /**
     * Sends the seconds since the last periodic report on a pool thread. For example, a pause 42.7
     * s after a report sends 42.
     */
    private void flushTimeSpent() {
        if (quizDataManager.isTrackingDisabled()) return;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long now = System.currentTimeMillis();
                sendTimeSpent((int) ((now - lastTimeUpdateMs) / 1000));
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    @Override
    public void onDismissRequested() {
        dismissSubmitFragment();
    }

    /**
     * Records the open interval, then chooses the submit. A course quiz with more sections does a
     * section submit with the hint enabled; other section-wise runs submit finally; non-section
     * quizzes request review.
     */
    private void onTimeUp() {
        trackQuestionTime(activeQuestionId);
        if (quizDataManager.isSectionWise()) {
            saveSectionSummary();
            if (courseQuiz && (currentIndex + 1) < sections.size()) {
                quizViewModel.setNextEnabled(true);
                quizViewModel.setPreviousEnabled(true);
                new SubmitQuizTask(false).execute();
            } else {
                new SubmitQuizTask(true).execute();
            }
        } else {
            quizViewModel.requestReview();
        }
    }

    /**
     * Applies the same not_visited classification to a question that no page change will leave,
     * used for the submit page. It then clears the pending mark.
     */
    private void updateReviewCounters(String questionId) {
        int reviseIndex = AssessmentLeftFragment2.indexOfQuestion(questionId);
        if (reviseIndex != -1)
            if (((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseIndex)).getQuestionStatus().equals("not_visited")) {
                notVisitedCount--;
                notVisitedTotal--;
                if (markForReviewPending) {
                    markedForReviewCount++;
                    ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseIndex)).setQuestionStatus("markReview");
                } else {
                    unansweredCount++;
                    ((ReviseQuestionsEntity) AssessmentLeftFragment2.reviseQuestions.get(reviseIndex)).setQuestionStatus("skipped");
                }
            }
        markForReviewPending = false;
    }

    /**
     * Sets pageTarget before moving so that onPageSelected sees an equal position and takes the
     * same-page branch. The branch then uses the old pageTarget as previousPage.
     */
    public void goToPage(int position, boolean allowLocked) {
        previousPage = pageTarget;
        pageTarget = position + 1;
        viewPager.setCurrentItem(position);
    }

    /**
     * Review-mode buttons. Check Answer shows only when reviewAllowed or practice applies; the
     * second check wins because it runs last. Prev is disabled on the first page, Next is hidden
     * on the last, and both are hidden for a single page.
     */
    public void updateNavForPage(int position) {
        binding.btnClearAnswer.setVisibility(View.GONE);
        binding.btnMarkOrSubmit.setVisibility(View.GONE);
        binding.prev.setVisibility(View.VISIBLE);
        binding.btnNext.setText(getResources().getString(StringRes.next));
        binding.headerMenu.setVisibility(View.VISIBLE);
        if ((reviewMode && !reviewAllowed) || !solutionsEnabled) {
            binding.btnCheckAnswer.setVisibility(View.GONE);
        }
        if ((reviewMode && reviewAllowed) || practiceMode) {
            binding.btnCheckAnswer.setVisibility(View.VISIBLE);
        }
        boolean firstQuestion = (position == 0);
        boolean lastQuestion = (position == totalQuestions - 1);
        if (firstQuestion && lastQuestion) {
            binding.prev.setVisibility(View.GONE);
            binding.btnNext.setVisibility(View.GONE);
        } else if (firstQuestion) {
            binding.prev.setEnabled(false);
            binding.btnNext.setVisibility(View.VISIBLE);
        } else if (lastQuestion) {
            binding.prev.setEnabled(true);
            binding.btnNext.setVisibility(View.INVISIBLE);
        } else {
            binding.prev.setEnabled(true);
            binding.btnNext.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isSolutionVisible() {
        return solutionsEnabled || practiceMode;
    }

    /**
     * Serialises the question-id to seconds map, for example {"q1":15.5}.
     */
    public String getQuestionTimesJson() {
        return (new Gson()).toJson(questionTimes);
    }

    /**
     * Takes an absolute index. Course quizzes read first and last from the question's section
     * flags; otherwise last means index totalQuestions - 1, which matches because questionOffset
     * stays 0 there.
     */
    public void updateNavButtons(int i) {
        boolean instantSolution = quizDataManager.getQuestion(i).isShowInstantSolution();
        boolean isFirst = (i == 0);
        boolean isLast = false;
        if (courseQuiz) {
            isFirst = quizDataManager.getQuestion(i).isFirstQuestionOfSection();
            isLast = quizDataManager.getQuestion(i).isLastQuestionOfSection();
        } else if (i == totalQuestions - 1) {
            isLast = true;
        }
        binding.btnCheckAnswer.setVisibility(View.GONE);
        if (reviewAllowed && reviewMode) {
            binding.prev.setVisibility(View.VISIBLE);
            binding.btnNext.setVisibility(View.VISIBLE);
        } else {
            binding.btnClearAnswer.setVisibility(View.VISIBLE);
            binding.btnNext.setVisibility(View.VISIBLE);
            binding.btnMarkOrSubmit.setVisibility(View.VISIBLE);
            binding.prev.setVisibility(View.VISIBLE);
        }
        // A single-question section or quiz gets Submit at once, with Check Answer when solutions
        // apply and the solution is not instant.
        if (isFirst && isLast) {
            binding.prev.setEnabled(false);
            if (!reviewMode) binding.btnMarkOrSubmit.setVisibility(View.VISIBLE);
            binding.btnNext.setVisibility(View.VISIBLE);
            binding.btnNext.setText(applicationLevel.getLocalizedString(StringRes.submit, "submit"));
            if (solutionsEnabled && !instantSolution) binding.btnCheckAnswer.setVisibility(View.VISIBLE);
            if (reviewAllowed && reviewMode && !instantSolution) binding.btnCheckAnswer.setVisibility(View.VISIBLE);
        } else if (isFirst) {
            binding.prev.setEnabled(false);
            if (instantSolution) {
                binding.btnCheckAnswer.setVisibility(View.GONE);
            } else if (solutionsEnabled || (reviewMode && reviewAllowed)) {
                binding.btnNext.setVisibility(View.GONE);
                binding.btnMarkOrSubmit.setVisibility(View.GONE);
                binding.btnCheckAnswer.setVisibility(View.VISIBLE);
            }
        } else if (isLast) {
            binding.prev.setEnabled(true);
            if (instantSolution) {
                binding.btnNext.setText(applicationLevel.getLocalizedString(StringRes.submit, "submit"));
                binding.btnCheckAnswer.setVisibility(View.GONE);
            } else if (solutionsEnabled || (reviewMode && reviewAllowed)) {
                binding.btnCheckAnswer.setVisibility(View.VISIBLE);
                binding.btnNext.setVisibility(View.GONE);
                binding.btnMarkOrSubmit.setVisibility(View.GONE);
            }
        } else {
            binding.prev.setEnabled(true);
            if (instantSolution) {
                binding.btnCheckAnswer.setVisibility(View.GONE);
            } else if (solutionsEnabled || (reviewMode && reviewAllowed)) {
                binding.btnNext.setVisibility(View.GONE);
                binding.btnMarkOrSubmit.setVisibility(View.GONE);
                binding.btnCheckAnswer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Practice layout: hides the timer, the navigation and the answering controls, and locks the
     * drawer. Only the first question's type is checked, and a subjective one gets its remark and
     * colour set with Check Answer hidden.
     */
    public void setupReadOnlyLayout() {
        if (multiLanguage) {
            binding.languageBar.setVisibility(View.VISIBLE);
            binding.headerMenu.setVisibility(View.GONE);
            binding.timerText.setVisibility(View.GONE);
            binding.headerTitle.setVisibility(View.GONE);
        } else {
            binding.languageBar.setVisibility(View.GONE);
        }
        binding.btnTestCompleted.setVisibility(View.GONE);
        binding.timerText.setVisibility(View.GONE);
        binding.bottomBar.setVisibility(View.GONE);
        binding.sectionList.setVisibility(View.GONE);
        binding.btnClearAnswer.setVisibility(View.GONE);
        binding.prev.setVisibility(View.GONE);
        binding.btnMarkOrSubmit.setVisibility(View.GONE);
        if (solutionsEnabled || reviewAllowed || practiceMode) {
            binding.btnCheckAnswer.setVisibility(View.VISIBLE);
        }
        binding.btnNext.setVisibility(View.GONE);
        QuestionEntity question = quizDataManager.getQuestion(0);
        String questionType = question.getQuestionType();
        if (questionType.equals("subjective")) {
            binding.btnCheckAnswer.setVisibility(View.GONE);
            question.setSolutionRemark(applicationLevel.getLocalizedString(resources.StringRes.subjective_question_remark, "subjective_question_remark"));
            question.setReviseListColor(getResources().getColor(ColorRes.galridex_blue));
        }
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Builds a handleQuiz JavaScript call for the question's page and attaches it through a new
     * WebViewClient. The script therefore runs when that WebView next finishes loading a page, not
     * immediately. Nothing happens if the page has no view yet.
     */
    public void loadQuestionIntoWebView(String questionId, Boolean showSolution) {
        if (showSolution) {
            pagerAdapter.checkAnswer(viewPager.getCurrentItem());
        }
        if (((Fragment) pagerAdapter.fragments.get(questionId)).getView() != null) {
            WebView webView = ((Fragment) pagerAdapter.fragments.get(questionId)).getView().findViewById(IdRes.webview);
            try {
                QuestionEntity question = quizDataManager.findQuestionById(questionId);
                ArrayList<OptionsEntity> options = question.getOptions();
                JSONArray optionContents = new JSONArray();
                if (options != null) {
                    for (byte i = 0; i < options.size(); i++) {
                        // Each option contributes its content for the active language key.
                        optionContents.put(options.get(i).getContent().get(languageKey));
                    }
                }
                boolean inReview = isReviewMode();
                String userAnswer;
                // In review, choice questions send the selected option ids as Arrays.toString
                // output, for example "[o1, o3]". Numerical questions send the stored answer and
                // subjective ones an empty string. Outside review the raw answer-sheet array is
                // sent.
                if (inReview) {
                    if (!question.getQuestionType().equalsIgnoreCase("subjective")
                            && !question.getQuestionType().equalsIgnoreCase("numerical")) {
                        List selectedOptions = new ArrayList<>();
                        for (OptionsEntity option : question.options) {
                            if (option.isUserAnswer) {
                                selectedOptions.add(option.optionId);
                            }
                        }
                        userAnswer = Arrays.toString(selectedOptions.toArray());
                    } else {
                        userAnswer = !question.getQuestionType().equalsIgnoreCase("subjective") ? question.getUserAnswer() : "";
                    }
                } else {
                    userAnswer = quizDataManager.getAnswerArray(questionId).toString();
                }
                String optionsJson = optionContents.toString();
                QuizQuestionData questionData;
                // Review statistics come from the shared report ViewModel. Times in seconds are
                // formatted after multiplying by 1000, for example 75 becomes
                // formatDuration(75000); a missing value is shown as "-".
                if (!practiceMode && reviewMode) {
                    questionData = reviewViewModel.getQuestionData(questionId);
                    if (questionData != null) {
                        if (questionData.getQuestionTime() != null) {
                            questionData.setQuestionTimeStr(TimeFormatter.formatDuration(questionData.getQuestionTime() * 1000L));
                        } else {
                            questionData.setQuestionTimeStr("-");
                        }
                        if (questionData.getAverageTime() != null) {
                            questionData.setAverageTimeStr(TimeFormatter.formatDuration(questionData.getAverageTime() * 1000L));
                        } else {
                            questionData.setAverageTimeStr("-");
                        }
                    }
                } else {
                    questionData = null;
                }
                Gson gson = new Gson();
                // Practice mode sends an empty string. Otherwise Gson serialises the data, giving
                // "null" when there is none.
                String questionDataJson = !practiceMode ? gson.toJson(questionData) : "";
                String correctOption = question.getCorrectOption();
                String penalty = question.getPenalty();
                String partialMark = question.getPartialMark();
                String mark = question.getMark();
                String solutionText = (String) question.getSolutionText().get(languageKey);
                addVideoThumbnail(question);
                String videoSolutionDetail = question.getVideoSolutionDetail();
                String notAttemptedLabel = applicationLevel.getLocalizedString(StringRes.quiz_not_attempted_label, "quiz_not_attempted_label");
                String answerLabel = applicationLevel.getLocalizedString(StringRes.quiz_answer_label, "quiz_answer_label");
                // There are twelve single-quoted arguments, in the order the page script expects.
                // Every value goes through escapeJs so quotes and newlines cannot end a string
                // early.
                String script = "javascript:handleQuiz('" + escapeJs(String.valueOf(videoSolutionDetail)) + "','"
                        + escapeJs(String.valueOf(partialMark)) + "','" + escapeJs(String.valueOf(userAnswer)) + "','"
                        + escapeJs(String.valueOf(questionDataJson)) + "', '" + escapeJs(String.valueOf(correctOption)) + "', '"
                        + escapeJs(optionsJson) + "', '" + escapeJs(String.valueOf(mark)) + "', '" + escapeJs(solutionText) + "', '"
                        + escapeJs(String.valueOf(penalty)) + "', '" + escapeJs(String.valueOf(answerLabel)) + "', '"
                        + escapeJs(String.valueOf(notAttemptedLabel)) + "', '" + escapeJs(optionContents.toString()) + "')";
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        try {
                            webView.loadUrl(script);
                        } catch (Exception e) {
                            Log.e("exception", String.valueOf(e));
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the countdown from the section's minutes, for example 30 gives 1,800,000 ms. It
     * replaces any running timer and restarts autosave and time reporting for the new section.
     */
    private void startSectionTimer() {
        remainingTimeMs = quizDataManager.getSectionMinutes(currentSection.getSectionName()) * 60 * 1000;
        if (quizTimer != null) quizTimer.cancel();
        quizTimer = new QuizCountdownTimer(remainingTimeMs, 1000);
        quizTimer.start();
        startAutoSave();
        stopTimeUpdates();
        startTimeUpdates();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("LANGUAGE_KEY", languageKey);
    }

    @Override
    public void onReportSubmitted(String message) {
        if (errorReportTask != null) errorReportTask.cancel(true);
        int questionIndex = viewPager.getCurrentItem() + questionOffset;
        QuestionEntity question = quizDataManager.getQuestion(questionIndex);
        String questionId = question.isGroupQuestion() ? question.getGroupId() : question.getQuestionId();
        errorReportTask = new ErrorReportTask();
        errorReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message, questionId);
    }

    @Override
    public String getContentPath() {
        if (courseType.equalsIgnoreCase("sdcard")) {
            return sessionUtility.getDownloadPath("sdcard") + File.separator + courseId;
        }
        return sessionUtility.getDownloadPath("") + File.separator + applicationLevel.getUserId() + File.separator + courseId;
    }

    @Override
    public WebResourceResponse interceptRequest(String url) {
        url = URLDecoder.decode(url);

        String name = url.substring(url.lastIndexOf('/') + 1);
        try {
            CourseDecryptManager manager;
            if (CourseDecryptManager.instance != null) {
                manager = CourseDecryptManager.instance;
            } else {
                String path = getContentPath();
                if (path.startsWith("content")) {
                    DocumentFile documentFileHelper = DocumentFile.fromTreeUri(AssessmentPlayerActivity2.this, Uri.parse(path));
                    DocumentFile courseFile = documentFileHelper.findFile(courseId);

                    // If the tree has no child named exactly after the course id, the first child
                    // whose name contains the id is used.
                    if (courseFile == null) {
                        DocumentFile[] files = documentFileHelper.listFiles();
                        if (files != null) {
                            for (DocumentFile temp : files) {
                                if (temp.getName().contains(courseId)) {
                                    courseFile = documentFileHelper.findFile(temp.getName());
                                    break;
                                }
                            }
                        }
                    }
                    manager = CourseDecryptManager.fromDocument(AssessmentPlayerActivity2.this, courseId, courseFile);
                } else {
                    manager = CourseDecryptManager.fromPath(courseId, path);
                }
            }
            return manager.getResponse(url, assessmentId, name);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | InvalidKeyException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void setLanguageButtonEnabled(boolean enabled) {
        if (enabled) {
            binding.languageBar.setEnabled(true);
            binding.languageBar.setAlpha(1f);
        } else {
            binding.languageBar.setEnabled(false);
            binding.languageBar.setAlpha(0.5f);
        }
    }

    /**
     * Opening the drawer outside review pushes the current totals as an unnamed summary and
     * refreshes the left fragment. Closing only closes it.
     */
    public void toggleDrawer() {
        if (!drawerOpen) {
            drawerOpen = true;
            binding.drawerLayout.openDrawer(Gravity.END);
            if (!reviewMode) {
                QuizSummaryDataModel totalSummary = new QuizSummaryDataModel("", 0, answeredCount, unansweredCount, markedForReviewCount,
                        answeredAndMarkedCount, notVisitedCount, false, false);
                quizViewModel.setSelectedSummary(totalSummary);
                AssessmentLeftFragment2.refreshSummary();
            }
        } else {
            drawerOpen = false;
            binding.drawerLayout.closeDrawer(Gravity.END);
        }
    }

    /**
     * The drawer listener keeps drawerOpen in step with swipes, so toggleDrawer and onBackPressed
     * see the real state.
     */
    private void setupDrawer() {

        // Open/close drawer
        binding.headerMenu.setOnClickListener(this::onDrawerToggleClick);
        binding.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpen = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
        });
    }

    /**
     * True while elapsed time is still below the minimum minutes. For example, 10 minutes is
     * 600,000 ms, so 400,000 ms elapsed returns true. A value of 0 or less never triggers.
     */
    private boolean isSubmitThresholdReached() {
        int min = quizDataManager.getQuestionCountValue();
        if (min <= 0) return false;
        long millis = min * 60 * 1000;
        long now = new Date().getTime();
        return millis > (now - startTimeMs + timeOffsetMs);
    }

    /**
     * Adds the seconds since questionStartMs to the question being timed, then starts timing the
     * new one. For example, started at 10,000 and called at 25,500, it adds 15.5 s. It does
     * nothing in review or practice.
     */
    public void trackQuestionTime(String newQuestionId) {
        if (!reviewMode && !practiceMode) {
            if (currentQuestionId != null && questionStartMs != null) {
                double seconds = (System.currentTimeMillis() - questionStartMs) / 1000.0;
                questionTimes.put(currentQuestionId, (Double) questionTimes.getOrDefault(currentQuestionId, 0.0) + seconds);
            }
            if (newQuestionId != null) {
                currentQuestionId = newQuestionId;
                questionStartMs = System.currentTimeMillis();
            }
        }
    }

    /**
     * Hides the container, pops the summary fragment and allows it to be shown again.
     */
    public void dismissSubmitFragment() {
        binding.fragmentContainer.setVisibility(View.GONE);
        getSupportFragmentManager().popBackStack();
        fragmentShown = false;
    }

    @Override
    public String getAssessmentId() {
        return assessmentId;
    }

    @Override
    public boolean isReviewMode() {
        return reviewMode;
    }

    /**
     * Asks the server to delete the uploaded file for uploadQuestionId. On success it drops the
     * stored file JSON and refreshes the pages.
     */
    private class RemoveUploadedFileTask extends AsyncTask<Void, Void, String> {
        private Dialog removeProgress;

        @Override
        protected String doInBackground(Void... voids) {
            if (AppUtils.isNetworkAvailable(AssessmentPlayerActivity2.this)) {
                HashMap map = new HashMap();
                try {
                    String uploadEndPoint = "courses/" + courseId + "/assessments/" + assessmentId + "/questions/" + uploadQuestionId + "/file/delete";
                    ApiResponse res = ApiClient.postForm(uploadEndPoint, map);
                    if (res.getStatusCode() == 200) {
                        return "true";
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPreExecute() {
            removeProgress = new Dialog(AssessmentPlayerActivity2.this);
            removeProgress.setContentView(LayoutRes.upload_file_progress);
            TextView label = removeProgress.findViewById(IdRes.label);
            label.setText(applicationLevel.getLocalizedString(StringRes.removing_file, "removing_file"));
            removeProgress.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (removeProgress != null && removeProgress.isShowing()) {
                removeProgress.dismiss();
            }
            if (s.equals("true")) {
                quizDataManager.removeExtraJson(uploadQuestionId);
                pagerAdapter.refreshPages(false);
            } else if (s.equals("no_internet")) {
                Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, applicationLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        sessionUtility = SessionUtility.getInstance(AssessmentPlayerActivity2.this);
        quizDataManager = ExamSession.getInstance();
        binding = DataBindingUtil.setContentView(AssessmentPlayerActivity2.this, LayoutRes.activity_assessment_player2);
        quizViewModel = new ViewModelProvider(this).get(QuizViewModel.class);
        // Read here as well, because reviewViewModel is needed before initData. It comes from the
        // ViewModelStoreHolder store, not from this activity, and only in review outside practice.
        reviewMode = quizDataManager.isSubmitted();
        practiceMode = quizDataManager.isStarted();
        if (reviewMode && !practiceMode) {
            reviewViewModel = new ViewModelProvider(ViewModelStoreHolder.Companion.get(),
                    ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(QuizReportViewModel.class);
        }
        binding.setViewModel(quizViewModel);
        // A course quiz is one whose getLanguage value is in the valid category codes, or whose
        // session is reviewed.
        courseQuiz = AppConstants.validCategoryCodes.contains(quizDataManager.getLanguage()) || quizDataManager.isReviewed();
        viewPager = binding.viewPager;

        initViews();

        if (savedInstanceState != null) {
            // A recreated activity keeps the language the user picked; a fresh start uses the
            // default.
            languageKey = savedInstanceState.getString("LANGUAGE_KEY");
        } else {
            languageKey = "def";
        }

        initData();
        // Keeps the screen on for the whole quiz, and blocks screenshots when the app level
        // requests it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (applicationLevel.isScreenCaptureBlocked()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(getResources().getColor(ColorRes.dark_grey));
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        updateSubmitState();
        quizViewModel.setHeaderName(quizDataManager.getUserId());
        setupLanguages();

        // Section names come from getSkippedQuestions in section-wise mode and from
        // getMarkedQuestions otherwise.
        if (quizDataManager.isSectionWise())
            sectionNames = quizDataManager.getSkippedQuestions();
        else
            sectionNames = quizDataManager.getMarkedQuestions();

        // Section + timer setup
        initSections();
        restoreState();

        // Pager setup
        computeQuestionCount();
        setupPager();
        // Starts from the adapter's count. Section-wise answering then narrows the not-visited
        // counters to the current section, for example start 10 and end 14 give 5, and course
        // quizzes use that as totalQuestions.
        totalQuestions = pagerAdapter.getCount();
        updateBookmarkIcon(questionOffset + viewPager.getCurrentItem());
        if (quizDataManager.isSectionWise() && !reviewMode) {
            int start = quizDataManager.getSectionStartIndex(currentSection.getSectionName());
            int end = quizDataManager.getSectionEndIndex(currentSection.getSectionName());
            if (start == end && start != -1) {
                notVisitedCount = 1;
            } else if(start != -1) {
                notVisitedCount = (end - start) + 1;
            }
            notVisitedTotal = notVisitedCount;
            if (courseQuiz) {
                totalQuestions = notVisitedTotal;
            }
        }


        // UI state & visibility
        if (practiceMode) {
            setupReadOnlyLayout();
        } else if (reviewMode) {
            binding.instructions.setVisibility(View.GONE);
            binding.checkListGotIt.setVisibility(View.GONE);
            binding.checkListIcon.setVisibility(View.GONE);
            viewPager.setPagingEnabled(true);
            binding.languageBottomsheet.setVisibility(View.GONE);
            updateNavForPage(0);
            binding.reviewBottomBar.setVisibility(View.VISIBLE);
            binding.bottomBar.setVisibility(View.GONE);
        } else if (solutionsEnabled) {
            binding.headerMenu.setVisibility(View.INVISIBLE);
            binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            updateNavButtons(0);
            viewPager.setPagingEnabled(false);
        } else {
            binding.headerMenu.setVisibility(View.VISIBLE);
            updateNavButtons(0);
            viewPager.setPagingEnabled(true);
        }

        // Section list & summary
        setupSectionList();
        if (quizDataManager.isSectionWise()) {
            buildSummaryList();
        }

        // ViewModel observers
        observeViewModel();

        if (quizDataManager.isTimed() || quizDataManager.isSectionWise())
            binding.sectionList.setVisibility(View.VISIBLE);

        if (multiLanguage) {
            binding.languageBar.setVisibility(View.VISIBLE);
            setLanguageButtonEnabled(quizDataManager.getQuestion(0).isMultiLangual());
        } else {
            binding.languageBar.setVisibility(View.GONE);
        }

        setupDrawer();

        // Timer
        if (reviewMode) {
            binding.timerText.setVisibility(View.INVISIBLE);
        } else if (!practiceMode) {
            if (remainingTimeMs > 0) {
                binding.timerText.setVisibility(View.VISIBLE);
                quizTimer = new QuizCountdownTimer(remainingTimeMs, 1000);
                quizTimer.start();
                if (sessionUtility.isCoursePlatform()) {
                    quizTimer.start();
                }
            } else {
                binding.timerText.setVisibility(View.INVISIBLE);
            }
        }

        bindClickListeners();
        // Opens the timing interval for the first question; page changes continue it.
        if (!reviewMode && !practiceMode) {
            trackQuestionTime(quizDataManager.getQuestion(0).getQuestionId());
        }
    }

    /**
     * Formats the remaining time as hh:mm:ss. For example, 3,725,000 ms gives 1 h 2 min 5 s, shown
     * as "01:02:05". The background turns red during the last minute.
     */
    private class QuizCountdownTimer extends CountDownTimer {

        public QuizCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            binding.timerText.setText(getString(StringRes._00_00_00));
            stopTimeUpdates();
            stopAutoSave();
            onTimeUp();
        }

        @Override
        public void onTick(long millis) {
            long sec = (int) (millis / 1000) % 60;
            String seconds = "" + sec;
            long min = (int) ((millis / (1000 * 60)) % 60);
            String minutes = "" + min;
            long hours = (int) ((millis / (1000 * 60 * 60)) % 24);
            if (sec < 10) {
                seconds = "0" + seconds;
            }
            if (min < 10) {
                minutes = "0" + minutes;
            }
            if (hours == 0 && min == 0) {
                binding.timerText.setBackground(ContextCompat.getDrawable(AssessmentPlayerActivity2.this, DrawableRes.rounded_red_timer_bg));
            } else {
                binding.timerText.setBackground(ContextCompat.getDrawable(AssessmentPlayerActivity2.this, DrawableRes.rounded_green_timer_bg));
            }
            binding.timerText.setText("0" + hours + ":" + minutes + ":" + seconds);
        }
    }

    @Override
    public void onResume() {
        if (!reviewMode) {
            activityVisible = true;
            if (isCourseQuiz) startTimeUpdates();
            startAutoSave();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (!reviewMode) {
            activityVisible = false;
            if (isCourseQuiz) {
                flushTimeSpent();
                stopTimeUpdates();
            }
            stopAutoSave();
        }
        super.onPause();
    }

    /**
     * Marks the quiz multi-language when there is more than one option and selects the first entry
     * by the map's iteration order. languageOptions must not be empty, otherwise get(0) throws.
     */
    private void setupLanguages() {
        if (languageOptions.size() > 1) {
            multiLanguage = true;
        }
        List<LanguageOptionModel> languages = new ArrayList<>();
        for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) languageOptions.entrySet()) {
            String key = entry.getKey();
            languages.add(new LanguageOptionModel(key, false));
        }
        languages.get(0).setSelected(true);
        quizViewModel.setLanguage(languages.get(0));
        quizViewModel.setReviewList(languages);
    }

    /**
     * Only its finish matters: it hides the okGotIt hint.
     */
    private class HintHideTimer extends CountDownTimer {

        public HintHideTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            binding.okGotIt.setVisibility(View.GONE);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    @Override
    public void onDestroy() {
        assessmentId = "";
        QuizState.refreshRequired = true;
        QuizState.quizOpen = false;
        questionOffset = 0;
        answeredAndMarkedCount = 0;
        notVisitedCount = 0;
        markedForReviewCount = 0;
        notVisitedTotal = 0;
        answeredCount = 0;
        unansweredCount = 0;
        pendingReviewIndex = -1;
        pendingReviewAnswerIndex = -1;
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }
        if (quizTimer != null) {
            quizTimer.cancel();
            quizTimer = null;
        }
        if (isCourseQuiz) stopTimeUpdates();
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (fragmentShown) {
            dismissSubmitFragment();
        } else if (binding.drawerLayout.isDrawerOpen(Gravity.END)) {
            toggleDrawer();
        } else {
            if (reviewMode || practiceMode) {
                super.onBackPressed();
            } else {
                // The confirmation text depends on the quiz: courseQuiz first, then isCourseQuiz,
                // then the general alert.
                showQuitDialog(courseQuiz ? applicationLevel.getLocalizedString(resources.StringRes.quit_quiz_warning, "cancel_test_alert_course") :
                        isCourseQuiz ? applicationLevel.getLocalizedString(resources.StringRes.cancel_test_alert_course, "cancel_test_alert_course") :
                                applicationLevel.getLocalizedString(resources.StringRes.cancel_test_alert, "cancel_test_alert"));
            }
        }
    }
}
