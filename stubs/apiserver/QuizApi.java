// Stands in for the app's HTTP API: its quiz (assessment) endpoints, on the local API server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Quizzes (assessments), kept in memory. An assessment is the JSON a test gives
 * {@link #createAssessment}: "title" and "galridex:" settings (duration and submit threshold in
 * minutes, sections, languages, category, instructions...), and under "galridex:questions" its
 * "question" list: id, section, objective, difficulty, type (mcq, multiple, numerical,
 * subjective), marks, penalty, content and solution per language, options (id, content) and the
 * correct answer ("correct": option ids, or the value of a numerical question).
 * <p>
 * For the session user: GET v1/assessments/{id}/get (the assessment, with the answers of a graded
 * attempt when attemptId is given, or of the newest one for a report's solutions (reportType), and
 * the user's uploaded answer files and bookmarks); POST
 * assessments/{id}/questions/attempted/update keeps the attempt's answers, time and question times;
 * POST v1/assessments/{id}/submit grades the attempt and keeps it ({@link #gradedAttempts}); GET
 * v1/assessments/{id}/users is the user's report computed from the graded attempts (figures, rank,
 * percentile, topics, difficulty levels, sections, questions, and the averages of all users; none
 * while the assessment's "galridex:resultsWithheld" is true), GET
 * assessments/{id}/analytics the same for the analytics page, GET assessments/{id}/org/reports the
 * leaderboard of all users' best attempts (skip, limit) (the time
 * spent on a quiz, courses/{id}/time/update, is LiveSessionApi's); bookmarks (bookmark/assessment/question/add,
 * bookmark/delete, GET bookmark/{id}/get), error reports (assessments/{id}/errorReport) and answer
 * files (courses/{c}/assessments/{a}/questions/{q}/mobile/upload, multipart, and .../file/delete)
 * are kept per user.
 */
public final class QuizApi {

    private final ApiServer server;
    private final Map<String, JsonObject> assessments = new ConcurrentHashMap<>();
    /** The attempt in progress of each user and assessment ("userId|assessmentId"). */
    private final Map<String, JsonObject> openAttempts = new ConcurrentHashMap<>();
    private final List<JsonObject> graded = new CopyOnWriteArrayList<>();
    private final List<JsonObject> bookmarks = new CopyOnWriteArrayList<>();
    private final List<JsonObject> errorReports = new CopyOnWriteArrayList<>();
    /** Answer files per "userId|assessmentId|questionId": the file JSON plus its bytes. */
    private final Map<String, Object[]> answerFiles = new ConcurrentHashMap<>();

    QuizApi(ApiServer server) {
        this.server = server;
    }

    // ---- test-facing ------------------------------------------------------------------------

    /** Keeps [assessment] (its "_id", or a new one); returns its id. */
    public String createAssessment(JsonObject assessment) {
        String id = assessment.has("_id") ? assessment.get("_id").getAsString() : "quiz-" + UUID.randomUUID();
        assessment.addProperty("_id", id);
        assessments.put(id, assessment);
        return id;
    }

    /** The attempt in progress (answers, totalTime, userQuestionTime, sectionsSubmitted), or null. */
    public JsonObject openAttempt(String userId, String assessmentId) {
        return openAttempts.get(userId + "|" + assessmentId);
    }

    /** The user's graded attempts of the assessment, oldest first. */
    public List<JsonObject> gradedAttempts(String userId, String assessmentId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject attempt : graded) {
            if (attempt.get("userId").getAsString().equals(userId) && attempt.get("assessmentId").getAsString().equals(assessmentId)) {
                list.add(attempt);
            }
        }
        return list;
    }

    /** The user's bookmarks, oldest first. */
    public List<JsonObject> bookmarks(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject bookmark : bookmarks) {
            if (bookmark.get("userId").getAsString().equals(userId)) list.add(bookmark);
        }
        return list;
    }

    public List<JsonObject> errorReports() {
        return errorReports;
    }

    /** The bytes of the answer file the user uploaded for the question, or null. */
    public byte[] answerFile(String userId, String assessmentId, String questionId) {
        Object[] file = answerFiles.get(userId + "|" + assessmentId + "|" + questionId);
        return file == null ? null : ((byte[]) file[1]).clone();
    }

    /**
     * The quiz [id] as a course's contents give it to [userId]: its number of questions,
     * duration, total marks and kind (live or practice), the attempts it allows (-1: unlimited), the
     * user's graded attempts and those left, and whether the user took it.
     */
    JsonObject contentsItem(String id, String userId) {
        JsonObject item = new JsonObject();
        JsonObject assessment = assessments.get(id);
        if (assessment == null) return item;
        double marks = 0;
        for (JsonObject question : questions(assessment)) marks += question.has("marks") ? question.get("marks").getAsDouble() : 1;
        int max = assessment.has("galridex:maxAttempts") && assessment.get("galridex:maxAttempts").getAsInt() > 0
                ? assessment.get("galridex:maxAttempts").getAsInt() : -1;
        int count = userId == null ? 0 : gradedAttempts(userId, id).size();
        item.addProperty("totalQuestions", questions(assessment).size());
        item.addProperty("duration", assessment.has("galridex:duration") ? assessment.get("galridex:duration").getAsInt() : 0);
        item.addProperty("totalMarks", marks == Math.rint(marks) ? String.valueOf((long) marks) : String.valueOf(marks));
        item.addProperty("quizType", isLive(assessment) ? "live" : "practice");
        item.addProperty("maxAttempts", max);
        item.addProperty("attemptCount", count);
        item.addProperty("remainingAttempts", max < 0 ? -1 : Math.max(0, max - count));
        item.addProperty("completed", count > 0);
        return item;
    }

    // ---- requests ---------------------------------------------------------------------------

    /** Answers the request when it is one of these endpoints; false otherwise. */
    boolean route(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        String[] parts = path.replaceAll("^/", "").split("/");
        String p = String.join("/", parts);
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (!(get && p.matches("v1/assessments/[^/]+/(get|users)|assessments/[^/]+/(org/reports|analytics)|bookmark/[^/]+/get")
                || post && p.matches("assessments/[^/]+/(questions/attempted/update|errorReport)|v1/assessments/[^/]+/submit"
                + "|bookmark/(assessment/question/add|delete)"
                + "|courses/[^/]+/assessments/[^/]+/questions/[^/]+/(mobile/upload|file/delete)"))) {
            return false;
        }
        String userId = server.sessionUserId(exchange, params);
        if (userId == null) {
            ApiServer.send(exchange, 401, "Auth token do not match");
        } else if (get && p.matches("v1/assessments/[^/]+/get")) {
            load(exchange, userId, parts[2], params);
        } else if (post && p.matches("assessments/[^/]+/questions/attempted/update")) {
            update(exchange, userId, parts[1], params);
        } else if (post && p.matches("v1/assessments/[^/]+/submit")) {
            submit(exchange, userId, parts[2], params);
        } else if (get && p.matches("v1/assessments/[^/]+/users")) {
            report(exchange, userId, parts[2]);
        } else if (get && p.matches("assessments/[^/]+/analytics")) {
            analytics(exchange, userId, parts[1]);
        } else if (get && p.matches("assessments/[^/]+/org/reports")) {
            leaderboard(exchange, parts[1], params);
        } else if (post && p.equals("bookmark/assessment/question/add")) {
            addBookmark(exchange, userId, params);
        } else if (post && p.equals("bookmark/delete")) {
            boolean removed = bookmarks.removeIf(b -> b.get("id").getAsString().equals(params.get("id")) && b.get("userId").getAsString().equals(userId));
            ApiServer.send(exchange, removed ? 200 : 404, removed ? "{\"response\":true}" : "{\"message\":\"No such bookmark\"}");
        } else if (get && p.matches("bookmark/[^/]+/get")) {
            bookmarkedQuestion(exchange, userId, parts[1]);
        } else if (post && p.matches("assessments/[^/]+/errorReport")) {
            errorReport(exchange, userId, parts[1], params);
        } else if (post && p.matches("courses/[^/]+/assessments/[^/]+/questions/[^/]+/mobile/upload")) {
            upload(exchange, userId, parts[3], parts[5]);
        } else if (post && p.matches("courses/[^/]+/assessments/[^/]+/questions/[^/]+/file/delete")) {
            boolean removed = answerFiles.remove(userId + "|" + parts[3] + "|" + parts[5]) != null;
            ApiServer.send(exchange, removed ? 200 : 404, removed ? "{\"response\":true}" : "{\"message\":\"No file\"}");
        }
        return true;
    }

    private JsonObject assessment(HttpExchange exchange, String id) throws IOException {
        JsonObject assessment = assessments.get(id);
        if (assessment == null) ApiServer.send(exchange, 404, "{\"message\":\"No such assessment\"}");
        return assessment;
    }

    /** The assessment's questions, those of question groups in their place. */
    private static List<JsonObject> questions(JsonObject assessment) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : assessment.getAsJsonObject("galridex:questions").getAsJsonArray("question")) {
            JsonObject question = element.getAsJsonObject();
            if (question.has("questiongroup") && question.get("questiongroup").getAsBoolean()) {
                for (JsonElement inner : question.getAsJsonArray("question")) {
                    JsonObject copy = inner.getAsJsonObject().deepCopy();
                    if (!copy.has("section") && question.has("section")) copy.add("section", question.get("section"));
                    list.add(copy);
                }
            } else {
                list.add(question);
            }
        }
        return list;
    }

    private void load(HttpExchange exchange, String userId, String id, Map<String, String> params) throws IOException {
        JsonObject assessment = assessment(exchange, id);
        if (assessment == null) return;
        JsonObject json = new JsonObject();
        json.addProperty("response", true);
        json.add("assessment", assessment);
        String attemptId = params.get("attemptId");
        List<JsonObject> mine = gradedAttempts(userId, id);
        // the solutions of a report (reportType) are those of the user's newest attempt
        if (attemptId == null && params.containsKey("reportType") && !mine.isEmpty()) attemptId = mine.get(mine.size() - 1).get("attemptId").getAsString();
        if (attemptId != null) {
            JsonObject attempt = null;
            for (JsonObject a : mine) {
                if (a.get("attemptId").getAsString().equals(attemptId)) attempt = a;
            }
            if (attempt == null) {
                ApiServer.send(exchange, 404, "{\"message\":\"No such attempt\"}");
                return;
            }
            json.add("answers", attempt.get("answers"));
        }
        JsonObject files = new JsonObject();
        answerFiles.forEach((key, file) -> {
            String[] k = key.split("\\|");
            if (k[0].equals(userId) && k[1].equals(id)) files.add(k[2], (JsonObject) file[0]);
        });
        json.add("files", files);
        JsonObject marks = new JsonObject();
        for (JsonObject bookmark : bookmarks(userId)) {
            if (bookmark.get("assessmentId").getAsString().equals(id)) {
                String question = bookmark.has("subQuestionId") ? bookmark.get("subQuestionId").getAsString() : bookmark.get("questionId").getAsString();
                marks.addProperty(question, bookmark.get("id").getAsString());
            }
        }
        json.add("bookmarks", marks);
        ApiServer.send(exchange, 200, json.toString());
    }

    private void update(HttpExchange exchange, String userId, String id, Map<String, String> params) throws IOException {
        if (assessment(exchange, id) == null) return;
        JsonObject attempt = openAttempts.computeIfAbsent(userId + "|" + id, k -> {
            JsonObject a = new JsonObject();
            a.add("userQuestionTime", new JsonObject());
            a.add("sectionsSubmitted", new JsonArray());
            return a;
        });
        synchronized (attempt) {
            if (params.containsKey("answers")) attempt.add("answers", JsonParser.parseString(params.get("answers")));
            attempt.addProperty("totalTime", Long.parseLong(params.getOrDefault("totalTime", "0")));
            if (params.containsKey("courseId")) attempt.addProperty("courseId", params.get("courseId"));
            JsonObject times = attempt.getAsJsonObject("userQuestionTime");
            if (params.containsKey("userQuestionTime")) {
                for (Map.Entry<String, JsonElement> time : JsonParser.parseString(params.get("userQuestionTime")).getAsJsonObject().entrySet()) {
                    double before = times.has(time.getKey()) ? times.get(time.getKey()).getAsDouble() : 0;
                    times.addProperty(time.getKey(), before + time.getValue().getAsDouble());
                }
            }
            if (params.containsKey("sectionSubmitted")) attempt.getAsJsonArray("sectionsSubmitted").add(params.get("sectionSubmitted"));
        }
        ApiServer.send(exchange, 200, "{\"response\":true}");
    }

    /** Grades the user's open attempt and keeps it. */
    private void submit(HttpExchange exchange, String userId, String id, Map<String, String> params) throws IOException {
        if (assessment(exchange, id) == null) return;
        JsonObject attempt = openAttempts.remove(userId + "|" + id);
        JsonObject answers = attempt != null && attempt.has("answers") ? attempt.getAsJsonObject("answers") : new JsonObject();
        JsonObject result = gradeAttempt(userId, id, answers, attempt != null && attempt.has("totalTime") ? attempt.get("totalTime").getAsLong() : 0,
                attempt != null ? attempt.getAsJsonObject("userQuestionTime") : new JsonObject(), params.getOrDefault("courseId", ""));
        JsonObject json = new JsonObject();
        json.addProperty("response", true);
        json.addProperty("message", "Submitted");
        json.addProperty("attemptId", result.get("attemptId").getAsString());
        ApiServer.send(exchange, 200, json.toString());
    }

    /**
     * Grades [answers] (question id to the chosen option ids or value) of the user's attempt, taken in
     * [totalTime] ms ([questionTimes]: seconds per question id), and keeps it as a graded attempt: marks
     * for each right answer, less the penalty of each wrong one. Submitting grades an attempt so; a
     * test grades other users' attempts with it.
     */
    public JsonObject gradeAttempt(String userId, String assessmentId, JsonObject answers, long totalTime, JsonObject questionTimes, String courseId) {
        List<JsonObject> questions = questions(assessments.get(assessmentId));
        JsonObject results = new JsonObject();
        for (JsonObject question : questions) {
            String qid = question.get("id").getAsString();
            JsonArray answer = answers.has(qid) ? answers.getAsJsonArray(qid) : new JsonArray();
            results.addProperty(qid, answer.isEmpty() ? "skipped" : "subjective".equals(text(question, "type")) ? "pending"
                    : isRight(question, answer) ? "correct" : "incorrect");
        }
        JsonObject result = tally(questions, results, questionTimes);
        result.addProperty("attemptId", "attempt-" + UUID.randomUUID());
        result.addProperty("userId", userId);
        result.addProperty("assessmentId", assessmentId);
        result.addProperty("courseId", courseId);
        result.addProperty("createdDate", System.currentTimeMillis());
        result.addProperty("totalTime", totalTime);
        result.add("answers", answers);
        result.add("results", results);
        result.add("userQuestionTime", questionTimes);
        graded.add(result);
        return result;
    }

    /** The figures of [questions] in an attempt with these [results]: counts, marks, percentage, accuracy and time (s). */
    private static JsonObject tally(List<JsonObject> questions, JsonObject results, JsonObject times) {
        double marks = 0, total = 0, correctMarks = 0, wrongMarks = 0, skippedMarks = 0, time = 0;
        int correct = 0, wrong = 0, skipped = 0;
        for (JsonObject question : questions) {
            double mark = question.has("marks") ? question.get("marks").getAsDouble() : 1;
            double penalty = question.has("penalty") ? question.get("penalty").getAsDouble() : 0;
            String qid = question.get("id").getAsString();
            String outcome = results.get(qid).getAsString();
            total += mark;
            time += times != null && times.has(qid) ? times.get(qid).getAsDouble() : 0;
            if (outcome.equals("correct")) {
                correct++;
                marks += mark;
                correctMarks += mark;
            } else if (outcome.equals("incorrect")) {
                wrong++;
                marks -= penalty;
                wrongMarks += penalty;
            } else if (outcome.equals("skipped")) {
                skipped++;
                skippedMarks += mark;
            }
        }
        JsonObject figures = new JsonObject();
        figures.addProperty("totalQuestions", questions.size());
        figures.addProperty("correctQuestions", correct);
        figures.addProperty("incorrectQuestions", wrong);
        figures.addProperty("skippedQuestions", skipped);
        figures.addProperty("marksObtained", marks);
        figures.addProperty("assessmentTotalMarks", total);
        figures.addProperty("correctQuestionsMarks", correctMarks);
        figures.addProperty("incorrectQuestionsMarks", wrongMarks);
        figures.addProperty("skippedQuestionsMarks", skippedMarks);
        figures.addProperty("percentage", total > 0 ? Math.round(marks * 10000 / total) / 100.0 : 0);
        figures.addProperty("accuracy", correct + wrong > 0 ? Math.round(correct * 10000.0 / (correct + wrong)) / 100.0 : 0);
        figures.addProperty("timeTaken", Math.round(time));
        return figures;
    }

    private static boolean isRight(JsonObject question, JsonArray answer) {
        JsonElement right = question.get("correct");
        if (right == null) return false;
        if (!right.isJsonArray()) {
            try {
                return Math.abs(Double.parseDouble(answer.get(0).getAsString()) - right.getAsDouble()) < 1e-9;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        java.util.Set<String> chosen = new java.util.HashSet<>();
        java.util.Set<String> expected = new java.util.HashSet<>();
        for (JsonElement e : answer) chosen.add(e.getAsString());
        for (JsonElement e : right.getAsJsonArray()) expected.add(e.getAsString());
        return chosen.equals(expected);
    }

    /** The user's best attempt of each user who has one, best first (marks, then less time). */
    private List<JsonObject> bestAttempts(String id) {
        Map<String, JsonObject> best = new LinkedHashMap<>();
        for (JsonObject attempt : graded) {
            if (!attempt.get("assessmentId").getAsString().equals(id)) continue;
            best.merge(attempt.get("userId").getAsString(), attempt, (a, b) -> BY_RANK.compare(a, b) <= 0 ? a : b);
        }
        List<JsonObject> list = new ArrayList<>(best.values());
        list.sort(BY_RANK);
        return list;
    }

    private static final Comparator<JsonObject> BY_RANK = Comparator
            .comparingDouble((JsonObject a) -> -a.get("marksObtained").getAsDouble())
            .thenComparingLong(a -> a.get("totalTime").getAsLong());

    /**
     * Where [attempt] stands among the other users' best attempts ([ranked] holds its user's too):
     * its rank and its percentile, the share of users at or below its marks.
     */
    private static double[] standing(List<JsonObject> ranked, JsonObject attempt) {
        int rank = 1, atOrBelow = 1;
        for (JsonObject other : ranked) {
            if (other.get("userId").equals(attempt.get("userId"))) continue;
            if (BY_RANK.compare(other, attempt) < 0) rank++;
            if (other.get("marksObtained").getAsDouble() <= attempt.get("marksObtained").getAsDouble()) atOrBelow++;
        }
        return new double[]{rank, Math.round(atOrBelow * 10000.0 / ranked.size()) / 100.0};
    }

    /** The user's report: one entry per graded attempt, with its questions' results and the class's averages. */
    private void report(HttpExchange exchange, String userId, String id) throws IOException {
        JsonObject assessment = assessment(exchange, id);
        if (assessment == null) return;
        List<JsonObject> attempts = gradedAttempts(userId, id);
        JsonObject json = new JsonObject();
        boolean withheld = assessment.has("galridex:resultsWithheld") && assessment.get("galridex:resultsWithheld").getAsBoolean();
        if (!attempts.isEmpty() && !withheld) json.add(isLive(assessment) ? "liveReport" : "practiceReport", attemptsReport(assessment, attempts));
        JsonObject resObject = assessment.deepCopy();
        JsonObject holder = new JsonObject();
        holder.add("questionResObject", resObject);
        json.add("assessment", holder);
        json.addProperty("reportUrl", "/s/assessments/" + id + "/report");
        int max = assessment.has("galridex:maxAttempts") ? assessment.get("galridex:maxAttempts").getAsInt() : 0;
        json.addProperty("canReattempt", max <= 0 || attempts.size() < max);
        ApiServer.send(exchange, 200, json.toString());
    }

    /**
     * The user's [attempts], oldest first: per attempt its figures, rank and percentile, its questions,
     * and its topics (the questions' objectives), difficulty levels and sections; the rank of the
     * newest, and the averages of every user's best attempt.
     */
    private JsonObject attemptsReport(JsonObject assessment, List<JsonObject> attempts) {
        String id = assessment.get("_id").getAsString();
        List<JsonObject> ranked = bestAttempts(id);
        List<JsonObject> questions = questions(assessment);
        JsonArray levels = new JsonArray(), questionLevels = new JsonArray(), goals = new JsonArray(), difficulties = new JsonArray(), sections = new JsonArray();
        for (JsonObject attempt : attempts) {
            String attemptId = attempt.get("attemptId").getAsString();
            JsonObject level = tally(questions, attempt.getAsJsonObject("results"), attempt.getAsJsonObject("userQuestionTime"));
            level.add("totalTime", attempt.get("totalTime"));
            level.addProperty("_id", attemptId);
            level.addProperty("questionLevelId", attemptId);
            level.addProperty("timePerQuestion", questions.isEmpty() ? 0 : attempt.get("totalTime").getAsLong() / questions.size());
            JsonObject created = new JsonObject();
            created.add("date", attempt.get("createdDate"));
            level.add("createdDate", created);
            double[] standing = standing(ranked, attempt);
            level.addProperty("rank", (int) standing[0]);
            level.addProperty("percentile", standing[1]);
            level.addProperty("totalStudents", ranked.size());
            levels.add(level);
            questionLevels.add(questionLevel(id, attempt));
            JsonObject difficulty = new JsonObject();
            difficulty.addProperty("attemptId", attemptId);
            for (Map.Entry<String, List<JsonObject>> group : groups(questions, "objective").entrySet()) goals.add(part("goalName", group, attempt));
            for (Map.Entry<String, List<JsonObject>> group : groups(questions, "section").entrySet()) sections.add(part("sectionName", group, attempt));
            for (Map.Entry<String, List<JsonObject>> group : groups(questions, "difficulty").entrySet()) {
                difficulty.add(group.getKey().toLowerCase(java.util.Locale.ROOT) + "QuestionAttemptData", part("difficulty", group, attempt));
            }
            difficulties.add(difficulty);
        }
        JsonObject report = new JsonObject();
        report.add("userAssessmentLevelReports", levels);
        report.add("userQuestionLevelReports", questionLevels);
        report.add("userGoalLevelReports", goals);
        report.add("difficultyLevelReports", difficulties);
        report.add("sectionLevelReport", sections);
        report.add("rank", levels.get(levels.size() - 1).getAsJsonObject().get("rank"));
        JsonObject average = new JsonObject();
        for (String key : new String[]{"marksObtained", "percentage", "percentile", "totalTime", "correctQuestions", "incorrectQuestions", "skippedQuestions", "accuracy"}) {
            double sum = 0;
            for (JsonObject best : ranked) sum += key.equals("percentile") ? standing(ranked, best)[1] : best.get(key).getAsDouble();
            average.addProperty(key, Math.round(sum * 100 / ranked.size()) / 100.0);
        }
        report.add("averagePerformanceReports", average);
        return report;
    }

    /** The questions by their [key] (a question without an objective has its section's); those without one are left out. */
    private static Map<String, List<JsonObject>> groups(List<JsonObject> questions, String key) {
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        for (JsonObject question : questions) {
            String name = text(question, key);
            if (name == null && key.equals("objective")) name = text(question, "section");
            if (name != null) groups.computeIfAbsent(name, k -> new ArrayList<>()).add(question);
        }
        return groups;
    }

    /** The figures of one [group] of the attempt's questions, named under [nameKey], with the names each part of a report reads them by. */
    private static JsonObject part(String nameKey, Map.Entry<String, List<JsonObject>> group, JsonObject attempt) {
        JsonObject part = tally(group.getValue(), attempt.getAsJsonObject("results"), attempt.getAsJsonObject("userQuestionTime"));
        part.addProperty(nameKey, group.getKey());
        part.add("attemptId", attempt.get("attemptId"));
        part.add("questionLevelId", attempt.get("attemptId"));
        part.add("skipped", part.get("skippedQuestions"));
        part.add("skippedMarks", part.get("skippedQuestionsMarks"));
        part.add("inCorrectQuestions", part.get("incorrectQuestions"));
        part.add("totalMarks", part.get("assessmentTotalMarks"));
        return part;
    }

    /**
     * The user's analytics (GET assessments/{id}/analytics), as the analytics page reads it: the graded
     * attempts newest first (time in ms, createdDate.time) with their topics, and the newest one's rank,
     * percentile and the number of users ranked.
     */
    private void analytics(HttpExchange exchange, String userId, String id) throws IOException {
        JsonObject assessment = assessment(exchange, id);
        if (assessment == null) return;
        List<JsonObject> attempts = gradedAttempts(userId, id);
        JsonObject json = new JsonObject();
        if (!attempts.isEmpty()) {
            JsonObject report = attemptsReport(assessment, attempts);
            JsonArray levels = new JsonArray(), questionLevels = new JsonArray();
            for (int i = attempts.size() - 1; i >= 0; i--) {
                JsonObject level = report.getAsJsonArray("userAssessmentLevelReports").get(i).getAsJsonObject();
                level.getAsJsonObject("createdDate").add("time", attempts.get(i).get("createdDate"));
                levels.add(level);
                questionLevels.add(report.getAsJsonArray("userQuestionLevelReports").get(i));
            }
            JsonObject newest = levels.get(0).getAsJsonObject();
            JsonObject analytics = new JsonObject();
            analytics.add("userAssessmentLevelReport", levels);
            analytics.add("userQuestionLevelReport", questionLevels);
            analytics.add("userGoalLevelReport", report.get("userGoalLevelReports"));
            for (String key : new String[]{"rank", "percentile", "totalStudents"}) analytics.add(key, newest.get(key));
            json.add(isLive(assessment) ? "liveReport" : "practiceReport", analytics);
        }
        ApiServer.send(exchange, 200, json.toString());
    }

    private static boolean isLive(JsonObject assessment) {
        return "live".equals(text(assessment, "galridex:mode"));
    }

    /** Per question of one attempt: its time and result, and the shares of all attempts that answered it and answered it right. */
    private JsonObject questionLevel(String id, JsonObject attempt) {
        JsonObject report = new JsonObject();
        JsonArray right = new JsonArray();
        JsonArray wrong = new JsonArray();
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject a : graded) {
            if (a.get("assessmentId").getAsString().equals(id)) all.add(a);
        }
        for (Map.Entry<String, JsonElement> entry : attempt.getAsJsonObject("results").entrySet()) {
            String qid = entry.getKey();
            String outcome = entry.getValue().getAsString();
            if (outcome.equals("correct")) right.add(qid);
            if (outcome.equals("incorrect")) wrong.add(qid);
            int answered = 0, correct = 0;
            double time = 0;
            for (JsonObject a : all) {
                String o = a.getAsJsonObject("results").has(qid) ? a.getAsJsonObject("results").get(qid).getAsString() : "skipped";
                if (!o.equals("skipped")) answered++;
                if (o.equals("correct")) correct++;
                JsonObject times = a.getAsJsonObject("userQuestionTime");
                time += times != null && times.has(qid) ? times.get(qid).getAsDouble() : 0;
            }
            JsonObject question = new JsonObject();
            JsonObject times = attempt.getAsJsonObject("userQuestionTime");
            question.addProperty("questionTime", times != null && times.has(qid) ? Math.round(times.get(qid).getAsDouble()) : 0);
            question.addProperty("result", outcome);
            question.addProperty("attemptPercent", Math.round(answered * 10000.0 / all.size()) / 100.0);
            question.addProperty("correctPercent", Math.round(correct * 10000.0 / all.size()) / 100.0);
            question.addProperty("averageTime", Math.round(time / all.size()));
            report.add(qid, question);
        }
        JsonObject level = new JsonObject();
        level.addProperty("attemptId", attempt.get("attemptId").getAsString());
        level.addProperty("_id", attempt.get("attemptId").getAsString());
        level.add("userQuestionReport", report);
        level.add("correctQuestionIds", right);
        level.add("incorrectQuestionIds", wrong);
        return level;
    }

    /** A page of the leaderboard: each user's best attempt, best first. */
    private void leaderboard(HttpExchange exchange, String id, Map<String, String> params) throws IOException {
        if (assessment(exchange, id) == null) return;
        List<JsonObject> ranked = bestAttempts(id);
        Map<String, String> names = new HashMap<>();
        for (JsonObject user : server.users()) names.put(user.get("userId").getAsString(), user.get("fname").getAsString());
        int skip = Integer.parseInt(params.getOrDefault("skip", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", "5"));
        JsonArray rows = new JsonArray();
        for (int i = skip; i < ranked.size() && i < skip + limit; i++) {
            JsonObject attempt = ranked.get(i);
            JsonObject row = new JsonObject();
            row.addProperty("rank", i + 1);
            row.addProperty("userId", attempt.get("userId").getAsString());
            row.addProperty("fname", names.get(attempt.get("userId").getAsString()));
            for (String key : new String[]{"marksObtained", "totalTime", "correctQuestions", "incorrectQuestions", "skippedQuestions", "accuracy"}) {
                row.add(key, attempt.get(key));
            }
            row.addProperty("percentile", standing(ranked, attempt)[1]);
            rows.add(row);
        }
        JsonObject json = new JsonObject();
        json.add("data", rows);
        json.addProperty("total", ranked.size());
        ApiServer.send(exchange, 200, json.toString());
    }

    private void addBookmark(HttpExchange exchange, String userId, Map<String, String> params) throws IOException {
        JsonObject assessment = assessment(exchange, String.valueOf(params.get("assessmentId")));
        if (assessment == null) return;
        String questionId = params.get("questionId");
        String subQuestionId = params.get("subQuestionId");
        for (JsonObject bookmark : bookmarks(userId)) {
            if (bookmark.get("assessmentId").getAsString().equals(params.get("assessmentId"))
                    && bookmark.get("questionId").getAsString().equals(questionId)
                    && String.valueOf(subQuestionId).equals(bookmark.has("subQuestionId") ? bookmark.get("subQuestionId").getAsString() : "null")) {
                ApiServer.send(exchange, 200, "{\"response\":false,\"message\":\"Already bookmarked\"}");
                return;
            }
        }
        JsonObject bookmark = new JsonObject();
        bookmark.addProperty("id", "bookmark-" + UUID.randomUUID());
        bookmark.addProperty("userId", userId);
        bookmark.addProperty("courseId", params.getOrDefault("courseId", ""));
        bookmark.addProperty("assessmentId", params.get("assessmentId"));
        bookmark.addProperty("questionId", questionId);
        if (subQuestionId != null) bookmark.addProperty("subQuestionId", subQuestionId);
        bookmarks.add(bookmark);
        JsonObject json = new JsonObject();
        json.addProperty("response", true);
        json.addProperty("message", "Question bookmarked");
        json.addProperty("id", bookmark.get("id").getAsString());
        ApiServer.send(exchange, 200, json.toString());
    }

    /** The bookmarked question alone, as the player loads a quiz, and the id of the user's next bookmark. */
    private void bookmarkedQuestion(HttpExchange exchange, String userId, String bookmarkId) throws IOException {
        List<JsonObject> mine = bookmarks(userId);
        int at = -1;
        for (int i = 0; i < mine.size(); i++) {
            if (mine.get(i).get("id").getAsString().equals(bookmarkId)) at = i;
        }
        if (at < 0) {
            ApiServer.send(exchange, 404, "{\"message\":\"No such bookmark\"}");
            return;
        }
        JsonObject bookmark = mine.get(at);
        JsonObject assessment = assessment(exchange, bookmark.get("assessmentId").getAsString());
        if (assessment == null) return;
        String questionId = bookmark.has("subQuestionId") ? bookmark.get("subQuestionId").getAsString() : bookmark.get("questionId").getAsString();
        JsonObject single = assessment.deepCopy();
        JsonArray question = new JsonArray();
        for (JsonObject q : questions(assessment)) {
            if (q.get("id").getAsString().equals(questionId)) question.add(q);
        }
        single.getAsJsonObject("galridex:questions").add("question", question);
        single.remove("galridex:duration");
        single.remove("galridex:sections");
        JsonObject json = new JsonObject();
        json.add("assessment", single);
        json.addProperty("assessmentId", bookmark.get("assessmentId").getAsString());
        json.addProperty("courseId", bookmark.get("courseId").getAsString());
        json.addProperty("nextBookmarkId", at + 1 < mine.size() ? mine.get(at + 1).get("id").getAsString() : "");
        ApiServer.send(exchange, 200, json.toString());
    }

    private void errorReport(HttpExchange exchange, String userId, String id, Map<String, String> params) throws IOException {
        if (assessment(exchange, id) == null) return;
        String description = params.get("description");
        if (description == null || description.trim().isEmpty()) {
            ApiServer.send(exchange, 400, "{\"message\":\"Please describe the error\"}");
            return;
        }
        JsonObject report = new JsonObject();
        report.addProperty("userId", userId);
        report.addProperty("assessmentId", id);
        report.addProperty("title", params.get("title"));
        if (params.containsKey("qid")) report.addProperty("qid", params.get("qid"));
        if (params.containsKey("qno")) report.addProperty("qno", params.get("qno"));
        report.addProperty("description", description);
        errorReports.add(report);
        ApiServer.send(exchange, 200, "{\"response\":true}");
    }

    /** Keeps the multipart part "fileToUpload" as the question's answer file; answers {"response": true, "file": {...}}. */
    private void upload(HttpExchange exchange, String userId, String assessmentId, String questionId) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[] body = ApiServer.readAll(exchange.getRequestBody());
        if (b < 0) {
            ApiServer.send(exchange, 400, "{\"message\":\"Expected a multipart upload\"}");
            return;
        }
        String boundary = "--" + type.substring(b + "boundary=".length()).trim();
        // ISO-8859-1 keeps one char per byte, so indexes in the text match the body
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        Matcher part = Pattern.compile("name=\"fileToUpload\"; filename=\"([^\"]*)\"").matcher(raw);
        int headersEnd = part.find() ? raw.indexOf("\r\n\r\n", part.end()) : -1;
        int end = headersEnd < 0 ? -1 : raw.indexOf("\r\n" + boundary, headersEnd);
        if (end < 0) {
            ApiServer.send(exchange, 400, "{\"message\":\"No file was uploaded\"}");
            return;
        }
        byte[] bytes = raw.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        JsonObject file = new JsonObject();
        file.addProperty("name", part.group(1));
        file.addProperty("size", bytes.length);
        answerFiles.put(userId + "|" + assessmentId + "|" + questionId, new Object[]{file, bytes});
        JsonObject json = new JsonObject();
        json.addProperty("response", true);
        json.add("file", file);
        ApiServer.send(exchange, 200, json.toString());
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }
}
