/*
 * Runs one background load of an assessment or bookmarked question and turns the JSON reply into a
 * fresh ExamSession before opening the player. onPreExecute shows a progress dialog, but only when
 * the context is an Activity. doInBackground picks the endpoint and query parameters from the
 * fields the chosen constructor set, then calls fill. fill flattens question groups, derives the
 * per-section flags and copies the settings into the session. Only the result string ("true",
 * "false" or "no_internet") reaches onPostExecute, which then opens the player or shows a toast,
 * so the session is complete before the activity starts.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import adapters.QuizState;
import api.ApiClient;
import api.ApiResponse;
import resources.StringRes;

/**
 * The quiz player's start: loads an assessment from the server (GET v1/assessments/{id}/get, with
 * the course and, for the solutions of an attempt, the attempt), fills ExamSession with its
 * questions, sections, languages and settings, and opens AssessmentPlayerActivity2. In solution
 * mode the player shows the attempt's answers and the correct ones. With a bookmark id it loads
 * that bookmarked question (GET bookmark/{id}/get) and opens it for practice, with the id of the
 * user's next bookmark; from a report without an attempt it shows the newest attempt's solutions.
 * <p>
 * ExamSession's fields carry the player's settings under other names (AssessmentPlayerActivity2
 * reads them so): userId is the quiz's title, preview and paused that the course is downloaded,
 * chapter the course name, subject the course type, answerMap the languages, allowSkip that
 * answers may be checked, showResult that a review waits for "check answer", started practice,
 * submitted the solutions view, timerEnabled that the quiz is part of a course, language the quiz
 * category, title the instructions, selectedId the message after submitting, questionCountValue
 * the minutes before submitting is allowed, ready that it has subjective questions, reviewed that
 * its sections lock, remainingTime the time already spent (ms), totalTime the start time and
 * startTime the time left (ms); skipped questions list the sections of a section-wise quiz and
 * marked questions its objectives otherwise.
 */
public class AssessmentLoadTask extends AsyncTask<Void, Void, String> {

    /**
     * Used for the network check and to start the player; a non-Activity context gets no dialog
     * and a new-task flag.
     */
    private final Context context;
    private final String title;
    private final String itemId;
    private final String courseId;
    private final String courseType;
    private final boolean solutionMode;
    private final boolean isDownloaded;
    private final boolean isSample;
    private final String attemptId;
    /**
     * Non-null only through the bookmark constructor; it switches the endpoint, where the course
     * and exam ids come from, and practice mode.
     */
    private final String bookmarkId;
    /**
     * Set only by the report constructor after delegation, so it is null for the others; it is
     * sent only in solution mode.
     */
    private String reportType;
    /**
     * Stays null when the context is not an Activity, which is why onPostExecute checks it before
     * dismissing.
     */
    private ProgressDialog progressDialog;

    public AssessmentLoadTask(Context context, String title, String itemId, String courseId, String courseType,
                              boolean solutionMode, boolean bookmarkSupport, boolean isDownloaded,
                              boolean isControlledFlow, String index, boolean isSample, boolean isCompleted,
                              String templateType, String attemptId) {
        this.context = context;
        this.title = title;
        this.itemId = itemId;
        this.courseId = courseId;
        this.courseType = courseType;
        this.solutionMode = solutionMode;
        this.isDownloaded = isDownloaded;
        this.isSample = isSample;
        this.attemptId = attemptId;
        // A null bookmark id sends the load to the assessment endpoint.
        this.bookmarkId = null;
    }

    /**
     * The quiz [itemId] from a list of taken quizzes or an analytics page: a new attempt, or with
     * [solutionMode] the solutions of the newest attempt of the [reportType] report.
     */
    public AssessmentLoadTask(Context context, String title, String itemId, boolean solutionMode, String reportType) {
        // No course, attempt, download or sample, so the request carries at most reportType.
        this(context, title, itemId, null, null, solutionMode, false, false, false, null, false, false, "", null);
        // Assigned after this(...) because the full constructor has no reportType parameter.
        this.reportType = reportType;
    }

    /** Practice of the bookmarked question [bookmarkId]. */
    public AssessmentLoadTask(Context context, String bookmarkId) {
        // Everything but the bookmark id stays empty; fill takes the course, exam id and next
        // bookmark from the reply instead.
        this.context = context;
        this.title = null;
        this.itemId = null;
        this.courseId = null;
        this.courseType = null;
        this.solutionMode = false;
        this.isDownloaded = false;
        this.isSample = false;
        this.attemptId = null;
        this.bookmarkId = bookmarkId;
    }

    @Override
    protected void onPreExecute() {
        // A ProgressDialog needs an Activity window, so other contexts load without one.
        if (context instanceof Activity) {
            progressDialog = new ProgressDialog(context);
            // Not cancelable, so the user cannot dismiss it while the task runs; only
            // onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(ApplicationLevel.getInstance().getLocalizedString(StringRes.loading, "loading"));
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Checked before any request; this result gets its own toast rather than the generic
        // error.
        if (!AppUtils.isNetworkAvailable(context)) return "no_internet";
        try {
            Map<String, String> params = new HashMap<>();
            ApiResponse response;
            if (bookmarkId != null) {
                response = ApiClient.getWithSession("bookmark/" + bookmarkId + "/get", params);
            } else {
                // An empty course id is treated like a missing one and not sent.
                if (courseId != null && !courseId.isEmpty()) params.put("courseId", courseId);
                if (attemptId != null) params.put("attemptId", attemptId);
                // Both conditions are needed: solutionMode true with a reportType sends it, while
                // solutionMode false drops it even when reportType is set.
                if (solutionMode && reportType != null) params.put("reportType", reportType);
                response = ApiClient.getWithSession("v1/assessments/" + itemId + "/get", params);
            }
            // Any status but 200, e.g. 404 or 500, becomes "false" without the body being parsed.
            if (response.getStatusCode() != 200) return "false";
            fill(new JSONObject(response.getBody()));
            return "true";
        } catch (Exception e) {
            e.printStackTrace();
            return "false";
        }
    }

    /** Puts the loaded assessment into a new ExamSession. */
    private void fill(JSONObject json) throws JSONException {
        // The assessment and its questions object are required, since getJSONObject throws;
        // answers, files and bookmarks may be absent.
        JSONObject assessment = json.getJSONObject("assessment");
        JSONObject answers = json.optJSONObject("answers");
        JSONObject files = json.optJSONObject("files");
        JSONObject bookmarks = json.optJSONObject("bookmarks");
        // For a bookmark the course comes from the reply, otherwise from the constructor; null
        // becomes empty so the later isEmpty check holds.
        String course = bookmarkId != null ? json.optString("courseId", "") : (courseId == null ? "" : courseId);
        ExamSession session = ExamSession.createInstance();

        // LinkedHashMap keeps the languages in the order keys() returns them.
        HashMap<String, String> languages = new LinkedHashMap<>();
        JSONObject languageJson = assessment.optJSONObject("galridex:languages");
        if (languageJson != null) {
            for (Iterator<String> keys = languageJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                languages.put(key, languageJson.getString(key));
            }
        }
        // With no languages in the reply one default entry is used, so the per-language loop below
        // still runs once per question.
        if (languages.isEmpty()) languages.put("def", "Default");

        ArrayList<QuestionEntity> questions = new ArrayList<>();
        JSONArray questionArray = assessment.getJSONObject("galridex:questions").getJSONArray("question");
        for (int i = 0; i < questionArray.length(); i++) {
            JSONObject question = questionArray.getJSONObject(i);
            // A group is flattened: each inner question takes the group's section and id, e.g. a
            // group g1 holding three questions adds three entities with group id g1.
            if (question.optBoolean("questiongroup", false)) {
                JSONArray inner = question.getJSONArray("question");
                for (int j = 0; j < inner.length(); j++) {
                    QuestionEntity entity = toQuestion(inner.getJSONObject(j), question.optString("section", ""), answers);
                    entity.setGroupQuestion(true);
                    entity.setGroupId(question.getString("id"));
                    questions.add(entity);
                }
            } else {
                questions.add(toQuestion(question, question.optString("section", ""), answers));
            }
        }
        // LinkedHashSets keep first-seen order and drop repeats, so each section and objective
        // appears once.
        LinkedHashSet<String> sectionNames = new LinkedHashSet<>();
        LinkedHashSet<String> objectives = new LinkedHashSet<>();
        boolean hasSubjective = false;
        for (int i = 0; i < questions.size(); i++) {
            QuestionEntity question = questions.get(i);
            String section = question.getSection();
            // Flags follow list order: sections A, A, B mark index 0 first, index 1 last, and
            // index 2 both first and last.
            question.setFirstQuestionOfSection(i == 0 || !questions.get(i - 1).getSection().equals(section));
            question.setLastQuestionOfSection(i == questions.size() - 1 || !questions.get(i + 1).getSection().equals(section));
            sectionNames.add(section);
            objectives.add(question.getObjective());
            // One subjective question is enough to set the flag; the comparison ignores case.
            hasSubjective |= question.getQuestionType().equalsIgnoreCase("subjective");
            // a question without a solution in a language has an empty one
            for (String language : languages.keySet()) question.getSolutionText().putIfAbsent(language, "");
            // bookmarks maps question ids to bookmark ids; questions absent from it keep their
            // defaults.
            if (bookmarks != null && bookmarks.has(question.getQuestionId())) {
                question.setBookmark(true);
                question.setBookMarkId(bookmarks.getString(question.getQuestionId()));
            }
        }

        ArrayList<SectionQuota> quotas = new ArrayList<>();
        JSONArray sectionArray = assessment.optJSONArray("galridex:sections");
        // A missing sections array gives an empty list; a missing minutes or maxAttempts value
        // becomes 0.
        for (int i = 0; sectionArray != null && i < sectionArray.length(); i++) {
            JSONObject section = sectionArray.getJSONObject(i);
            SectionQuota quota = new SectionQuota();
            quota.setSectionName(section.getString("name"));
            quota.setMinutes(section.optInt("minutes", 0));
            quota.setMaxAttempts(section.optInt("maxAttempts", 0));
            quotas.add(quota);
        }
        boolean sectionWise = assessment.optBoolean("galridex:sectionWise", false);
        // Minutes to milliseconds: 30 becomes 1,800,000, and a missing duration gives 0.
        long duration = assessment.optLong("galridex:duration", 0) * 60000L;

        session.setQuestions(questions);
        session.setResponseJson(json);
        // For a bookmark the exam id comes from the reply, as itemId is null then.
        session.setExamId(bookmarkId != null ? json.optString("assessmentId", "") : itemId);
        // A caller's title wins over the one in the reply.
        session.setUserId(title != null ? title : assessment.optString("title", ""));
        session.setMode(assessment.optString("galridex:mode", ""));
        session.setLanguage(assessment.optString("galridex:category", ""));
        session.setTitle(assessment.optString("galridex:instructions", ""));
        session.setSelectedId(assessment.optString("galridex:submitMessage", ""));
        session.setQuestionCount(assessment.optInt("galridex:submitTimeThreshold", 0));
        session.setAllowSkip(assessment.optBoolean("galridex:solutionsEnabled", false));
        session.setShowResult(assessment.optBoolean("galridex:reviewAllowed", false));
        session.setReviewed(assessment.optBoolean("galridex:lockSections", false));
        session.setSectionWise(sectionWise);
        // Timed when there is an overall duration or any section quota, even a quota with zero
        // minutes.
        session.setTimed(duration > 0 || !quotas.isEmpty());
        session.setSectionList(quotas);
        session.setSkippedQuestions(new ArrayList<>(sectionNames));
        session.setMarkedQuestions(new ArrayList<>(objectives));
        session.setAnswerMap(languages);
        session.setReady(hasSubjective);
        session.setCourse(course);
        session.setChapter("");
        session.setSubject(courseType == null ? "" : courseType);
        // Any non-empty course, from the caller or the bookmark reply, sets this flag.
        session.setTimerEnabled(!course.isEmpty());
        session.setPreview(isDownloaded);
        session.setPaused(isDownloaded);
        session.setSubmitted(solutionMode);
        session.setStarted(bookmarkId != null);
        // Only bookmark practice carries a next bookmark id; other loads get an empty string.
        session.setLastSection(bookmarkId != null ? json.optString("nextBookmarkId", "") : "");
        // Sample loads and solution views both set this flag.
        session.setTrackingDisabled(isSample || solutionMode);
        session.setAllowBack(false);
        session.setRemainingTime(0);
        // Taken while fill runs in the background, before the player opens.
        session.setTotalTime(System.currentTimeMillis());
        session.setStartTime(duration);
        session.initAnswerSheet();
        // files maps question ids to JSON objects; a null files object skips the loop entirely.
        for (Iterator<String> keys = files == null ? null : files.keys(); keys != null && keys.hasNext(); ) {
            String questionId = keys.next();
            session.putExtraJson(questionId, files.getJSONObject(questionId));
        }
    }

    /** One question of the assessment; in solution mode with the attempt's answer marked. */
    private QuestionEntity toQuestion(JSONObject json, String section, JSONObject answers) throws JSONException {
        QuestionEntity question = new QuestionEntity();
        question.setQuestionId(json.getString("id"));
        question.setSection(section);
        // Without its own objective a question takes its section name.
        question.setObjective(json.optString("objective", section));
        // Type, marks, penalty and partial mark default to mcq, 1, 0 and 0, and the marks stay
        // strings.
        question.setQuestionType(json.optString("type", "mcq"));
        question.setMark(json.optString("marks", "1"));
        question.setPenalty(json.optString("penalty", "0"));
        question.setPartialMark(json.optString("partialMark", "0"));
        question.setShowInstantSolution(json.optBoolean("instantSolution", false));
        JSONObject video = json.optJSONObject("videoSolution");
        if (video != null) question.setVideoSolutionDetail(video.toString());
        // correct may be a string, number or array; toString keeps its JSON text, e.g. an array of
        // b and c becomes ["b","c"].
        Object correct = json.opt("correct");
        question.setCorrectOption(correct == null ? null : correct.toString());
        putAll(json.optJSONObject("content"), question.getContent());
        putAll(json.optJSONObject("solution"), question.getSolutionText());
        // Multilingual means content under more than one language key; one or none gives false.
        question.setMultiLangual(question.getContent().size() > 1);
        JSONArray userAnswer = answers == null ? null : answers.optJSONArray(question.getQuestionId());
        // Only the first answer is kept as the user answer, while all of them mark options below.
        if (userAnswer != null && userAnswer.length() > 0) question.setUserAnswer(userAnswer.getString(0));
        JSONArray options = json.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) {
            JSONObject optionJson = options.getJSONObject(i);
            OptionsEntity option = new OptionsEntity();
            option.optionId = optionJson.getString("id");
            putAll(optionJson.optJSONObject("content"), option.getContent());
            // An option is marked when its id matches any of the attempt's answers, e.g. answers a
            // and c mark options a and c.
            for (int j = 0; userAnswer != null && j < userAnswer.length(); j++) {
                option.isUserAnswer |= option.optionId.equals(userAnswer.getString(j));
            }
            question.options.add(option);
        }
        return question;
    }

    /**
     * Copies every key into the map as a string; a null object adds nothing and existing keys are
     * overwritten.
     */
    private static void putAll(JSONObject json, HashMap<String, String> into) throws JSONException {
        for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, json.getString(key));
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Dismissed before the result is acted on, on success and on errors alike.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (result.equals("true")) {
            QuizState.quizOpen = true;
            Intent intent = new Intent(context, AssessmentPlayerActivity2.class);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (result.equals("no_internet")) {
            Toast.makeText(context, app.getLocalizedString(StringRes.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, app.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
        }
    }
}
