/*
 * Holds the state of one exam attempt in a process-wide object: configuration flags, timing
 * values, the ordered list of QuestionEntity objects, section quotas and a JSON answer sheet keyed
 * by question id. getInstance creates the object lazily and createInstance replaces it; reset
 * clears questions and answers and drops it. Questions must be loaded with setQuestions before
 * initAnswerSheet builds the sheet. Section quotas must be set with setSectionList before most
 * section lookups. Quotas are matched by exact name, while question sections are matched ignoring
 * case.
 */
package com.galridex.reader.utility;

import com.galridex.reader.entities.QuestionEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamSession {

    /**
     * Shared by getInstance and createInstance; reset sets it back to null.
     */
    private static ExamSession instance;
    private JSONObject responseJson;
    private String selectedId;
    /**
     * Raw list of SectionQuota objects, cast on every read; null until setSectionList runs.
     */
    private ArrayList sectionList;

    protected String userId;
    private String examId;
    private String title;
    private String language;
    private String subject;
    private String course;
    private String chapter;

    private long startTime;
    private long totalTime;
    private long remainingTime;

    private HashMap answerMap;

    private String mode;

    private boolean allowBack;
    private boolean allowSkip;
    private boolean showResult;

    private boolean started;
    private boolean submitted;
    private boolean locked;

    private boolean reviewed;
    private boolean trackingDisabled;
    private boolean timerEnabled;

    private boolean timed;
    private boolean sectionWise;
    private boolean preview;

    /**
     * These three counts are only stored and returned; getQuestionCount instead measures the
     * loaded list.
     */
    private int sectionCount;
    private int correctCount;
    private int questionCount;

    private int currentIndex;

    /**
     * Ordered QuestionEntity objects; list positions are the indexes used by getQuestion and by
     * the section start and end lookups.
     */
    private ArrayList questions;

    private ArrayList markedQuestions;
    private ArrayList skippedQuestions;
    
    private boolean paused;
    private boolean warned;
    private boolean ready;

    /**
     * Maps each question id to a JSONArray of answers; null until initAnswerSheet or
     * setAnswerSheet runs, and null again after clearAnswerSheet or reset.
     */
    private JSONObject answerSheet;
    /**
     * Named JSONObjects, created on the first putExtraJson call.
     */
    private JSONObject extraJson;

    private String lastAnswer;
    private String lastSection;

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isWarned() {
        return warned;
    }

    public void setWarned(boolean warned) {
        this.warned = warned;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    public ArrayList getSkippedQuestions() {
        return skippedQuestions;
    }

    public void setSkippedQuestions(ArrayList skippedQuestions) {
        this.skippedQuestions = skippedQuestions;
    }

    public ArrayList getMarkedQuestions() {
        return markedQuestions;
    }

    public void setMarkedQuestions(ArrayList markedQuestions) {
        this.markedQuestions = markedQuestions;
    }

    public void setSectionList(ArrayList sectionList) {
        this.sectionList = sectionList;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }


    /**
     * Returns the map itself, so changes made by the caller act on the session's state.
     */
    public HashMap getAnswerMap() {
        return answerMap;
    }

    public void setAnswerMap(HashMap answerMap) {
        this.answerMap = answerMap;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public boolean isSectionWise() {
        return sectionWise;
    }

    public void setSectionWise(boolean sectionWise) {
        this.sectionWise = sectionWise;
    }

    public boolean isShowResult() {
        return showResult;
    }

    public void setShowResult(boolean showResult) {
        this.showResult = showResult;
    }

    public boolean isAllowBack() {
        return allowBack;
    }

    public void setAllowBack(boolean allowBack) {
        this.allowBack = allowBack;
    }

    public boolean isAllowSkip() {
        return allowSkip;
    }

    public void setAllowSkip(boolean allowSkip) {
        this.allowSkip = allowSkip;
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(long remainingTime) {
        this.remainingTime = remainingTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }

    public int getSectionCountValue() {
        return sectionCount;
    }

    public void setSectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
    }

    public int getQuestionCountValue() {
        return questionCount;
    }

    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isTimed() {
        return timed;
    }

    public void setTimed(boolean timed) {
        this.timed = timed;
    }

    public String getLastAnswer() {
        return lastAnswer;
    }

    public void setLastAnswer(String lastAnswer) {
        this.lastAnswer = lastAnswer;
    }

    public String getLastSection() {
        return lastSection;
    }

    public void setLastSection(String lastSection) {
        this.lastSection = lastSection;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    public void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getExamId() {
        return examId;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public void setResponseJson(JSONObject responseJson) {
        this.responseJson = responseJson;
    }

    public JSONObject getAnswerSheet() {
        return answerSheet;
    }

    public void setAnswerSheet(JSONObject answerSheet) {
        this.answerSheet = answerSheet;
    }

    /**
     * Needs a non-null answer sheet; throws JSONException when the id has no entry or its value is
     * not an array.
     */
    public JSONArray getAnswerArray(String questionId) throws JSONException {
        return this.answerSheet.getJSONArray(questionId);
    }

    /**
     * Overwrites any array already stored for the id.
     */
    public void putAnswerArray(String questionId, JSONArray data) throws JSONException {
        this.answerSheet.put(questionId, data);
    }


    public boolean isReviewed() {
        return reviewed;
    }

    public void setReviewed(boolean reviewed) {
        this.reviewed = reviewed;
    }

    /** True when the attempt's time spent and answers are not sent (a sample or a solutions view). */
    public boolean isTrackingDisabled() {
        return trackingDisabled;
    }

    public void setTrackingDisabled(boolean trackingDisabled) {
        this.trackingDisabled = trackingDisabled;
    }


    /**
     * Returns null when nothing has been stored or the key is absent; throws JSONException when
     * the value is not a JSONObject.
     */
    public JSONObject getExtraJson(String key) throws JSONException {
        if (extraJson == null) return null;
        if (extraJson.has(key)) {
            return extraJson.getJSONObject(key);
        }
        return null;
    }

    public void setExtraJson(JSONObject extraJson) {
        this.extraJson = extraJson;
    }

    /**
     * Creates the store on first use, replacing any value already under the key.
     */
    public void putExtraJson(String key, JSONObject data) throws JSONException {
        if (extraJson == null) extraJson = new JSONObject();
        extraJson.put(key, data);
    }

    public void removeExtraJson(String key) {
        if (extraJson == null) return;
        if (extraJson.has(key)) {
          extraJson.remove(key);
        }
    }

    public void setQuestions(ArrayList questions) {
        this.questions = questions;
    }

    /**
     * Empties the list in place, so any other holder of the same list, such as the one passed to
     * setQuestions, sees it empty too.
     */
    public void clearQuestions() {
        if (this.questions != null) {
            this.questions.clear();
        }
    }

    public void clearAnswerSheet() {
        this.answerSheet = null;
    }
    
    /**
     * Objects.equals keeps a question with a null id from throwing; such a question matches only a
     * null questionId.
     */
    private static boolean isQuestionIdMatch(String questionId, QuestionEntity question) {
        return Objects.equals(question.getQuestionId(), questionId);
    }
    
    /**
     * Returns the first match in list order, so with duplicate ids this method never finds the
     * later questions; returns null when none match.
     */
    public QuestionEntity findQuestionById(String questionId) {
        return (QuestionEntity) questions.stream().filter(question -> isQuestionIdMatch(questionId, (QuestionEntity) question)).findFirst().orElse(null);
    }

    /**
     * Language, userId, examId, the answer sheet, extraJson and sectionList stay null until they
     * are set.
     */
    public ExamSession() {
        questions = new ArrayList();
        markedQuestions = new ArrayList();
        skippedQuestions = new ArrayList();
        title = "";
        subject = "";
        selectedId = "";
        
        startTime = 0;
        remainingTime = 0;
        
        answerMap = new HashMap();
        mode = "";
        
        allowBack = false;
        allowSkip = false;
        showResult = false;
        timerEnabled = false;
        
        timed = false;
        preview = false;
        
        course = "";
        chapter = "";
        
        warned = false;
        paused = false;
        ready = false;
        lastAnswer = "";
        lastSection = "";
    }

    /**
     * Acts only while a shared instance exists: empties this object's questions, drops its sheet
     * and clears the shared reference, so the next getInstance builds a new session.
     */
    public void reset() {
        if (instance != null) {
            this.questions.clear();
            this.answerSheet = null;
            instance = null;
        }
    }

    /**
     * Starts a fresh sheet with one empty array per loaded question, discarding earlier answers;
     * questions sharing an id end up as a single key. Three questions give three keys, each mapped
     * to [].
     */
    public void initAnswerSheet() throws JSONException {
        this.answerSheet = new JSONObject();
        for (int i = 0; i < this.questions.size(); i++) {
            QuestionEntity question = (QuestionEntity) this.questions.get(i);
            String questionId = question.getQuestionId();
            this.answerSheet.put(questionId, new JSONArray());
        }
    }

    /**
     * Always replaces the shared session with a new one holding constructor defaults.
     */
    public static ExamSession createInstance() {
        if (instance != null) {
            instance = null;
        }
        instance = new ExamSession();
        return instance;
    }
    
    /**
     * Creates the session on first use and returns the same object until reset or createInstance
     * replaces it.
     */
    public static ExamSession getInstance() {
        if (instance == null) {
            instance = new ExamSession();
        }
        return instance;
    }

    /**
     * Counts the loaded list, or returns 0 when it is null.
     */
    public int getQuestionCount() {
        if (this.questions != null) {
          return this.questions.size();
        }
        return 0;
    }

    /**
     * Requires setSectionList first. Uses the first quota whose name equals sectionName exactly.
     * With attempts 2 and maxAttempts 3 it returns true, at 3 of 3 it returns false, and an
     * unknown section is always allowed.
     */
    public boolean canAttemptSection(String sectionName) {
        SectionQuota quota = null;
        Iterator it = this.sectionList.iterator();
        while(it.hasNext()) {
            SectionQuota next = (SectionQuota) it.next();
            if (next.getSectionName().equals(sectionName)) {
                quota = next;
                break;
            }
        }
        if (quota != null) {
            return quota.getAttempts() < quota.getMaxAttempts();
        }
        return true;
    }
    
    /**
     * False for a null or empty quota list; updateSectionAttempt uses it as its guard.
     */
    public boolean hasSections() {
        return sectionList != null && sectionList.size() > 0;
    }

    /**
     * Moves the matched quota's attempts up by one for a forward move and down by one otherwise,
     * with no bound at either end; a missing list, an empty name or an unknown section changes
     * nothing.
     */
    public void updateSectionAttempt(String sectionName, boolean isNext) {
        if (!this.hasSections() || sectionName == null || sectionName.isEmpty()) {
            return;
        }
        SectionQuota quota = null;
        Iterator it = this.sectionList.iterator();
        while(it.hasNext()) {
            SectionQuota next = (SectionQuota) it.next();
            if (next.getSectionName().equals(sectionName)) {
                quota = next;
                break;
            }
        }
        if (quota != null) {
            int attempts = quota.getAttempts();
            if (isNext) {
                attempts++;
                quota.setAttempts(attempts);
            } else {
                attempts--;
                quota.setAttempts(attempts);
            }
        }
    }
    
    /**
     * Returns the first quota flagged current, or the first in the list when none is; the list
     * must be non-empty.
     */
    public SectionQuota getCurrentSection() {
        SectionQuota quota = (SectionQuota) this.sectionList.get(0);
        Iterator it = this.sectionList.iterator();
        while(it.hasNext()) {
          SectionQuota next = (SectionQuota) it.next();
          if (next.isCurrent()) {
              return next;
          }
        }
        return quota;
    }
    
    /**
     * Finds the first question whose section matches ignoring case and that is flagged as its
     * section's first; returns -1 when none is.
     */
    public int getSectionStartIndex(String sectionName) {
        for(int i = 0; i < this.questions.size(); i++) {
            String section = ((QuestionEntity)this.questions.get(i)).getSection();
            boolean isFirstQuestionOfSection = ((QuestionEntity)this.questions.get(i)).isFirstQuestionOfSection();
            if (section.equalsIgnoreCase(sectionName) && isFirstQuestionOfSection) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Same scan as getSectionStartIndex, but for the question flagged as its section's last.
     */
    public int getSectionEndIndex(String sectionName) {
        for(int i = 0; i < this.questions.size(); i++) {
            String section = ((QuestionEntity)this.questions.get(i)).getSection();
            boolean isLastQuestionOfSection = ((QuestionEntity)this.questions.get(i)).isLastQuestionOfSection();
            if (section.equalsIgnoreCase(sectionName) && isLastQuestionOfSection) {
                return i;
            }
            
        }
        return -1;
    }
    
    /**
     * With the first question at index 4 and the last at 9, this gives 9 - 4 + 1 = 6. A
     * single-question section, where start equals end, gives 1, and an unknown section gives 0.
     */
    public int getSectionQuestionCount(String sectionName) {
        int startIdx = this.getSectionStartIndex(sectionName);
        int endIdx = this.getSectionEndIndex(sectionName);
        if (startIdx == endIdx && startIdx != -1) {
            return 1;
        } else if (startIdx != -1) {
            return endIdx - startIdx + 1;
        }
        return 0;
    }
    
    /**
     * Minutes from the first quota with the exact name, or 0 for an unknown section; needs
     * setSectionList first.
     */
    public int getSectionMinutes(String sectionName) {
        SectionQuota quota = null;
        Iterator it = this.sectionList.iterator();
        while(it.hasNext()) {
            SectionQuota next = (SectionQuota) it.next();
            if (next.getSectionName().equals(sectionName)) {
                quota = next;
                break;
            }
            
        }
        if (quota != null) {
            return quota.getMinutes();
        }
        return 0;
    }
    
    /**
     * Equals minutes times 60,000, so 30 minutes gives 1,800,000 ms. The 60L makes the product
     * long, so large minute counts do not wrap as int.
     */
    public long getSectionTimeMillis(String sectionName) {
        int minutes = this.getSectionMinutes(sectionName);
        Date current = new Date();
        Date added = new Date(current.getTime() + (minutes * 60L * 1000L));
        return added.getTime() - current.getTime();
    }
    
    /**
     * Returns the quota's maxAttempts, or 0 for an unknown section, whereas canAttemptSection
     * allows unknown sections.
     */
    public int getSectionLimit(String sectionName) {
        SectionQuota quota = null;
        Iterator it = this.sectionList.iterator();
        while(it.hasNext()) {
            SectionQuota next = (SectionQuota) it.next();
            if (next.getSectionName().equals(sectionName)) {
                quota = next;
                break;
            }
            
        }
        if (quota != null) {
            return quota.getMaxAttempts();
        }
        return 0;
    }
    
    

    /**
     * Null only when the list is empty or null; an out-of-range index on a non-empty list throws
     * IndexOutOfBoundsException.
     */
    public QuestionEntity getQuestion(int idx) {
        if (this.questions != null && this.questions.size() > 0) {
            return (QuestionEntity) this.questions.get(idx);
        }
        return null;
    }

    /**
     * Compares the label with each question's section when sectionWise is set, otherwise with its
     * objective, ignoring case; returns the first matching index or -1.
     */
    public int getObjectiveIndex(String label) {
        boolean sectionWise = this.isSectionWise();
        for(int i = 0; i < this.questions.size(); i++) {
            String obj = sectionWise ? ((QuestionEntity)this.questions.get(i)).getSection() : ((QuestionEntity)this.questions.get(i)).getObjective();
            if (obj.equalsIgnoreCase(label)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the section or the objective by the same sectionWise rule as getObjectiveIndex.
     */
    public String getQuestionLabel(int idx) {
        String label = "";
        if (sectionWise) {
            label = ((QuestionEntity)this.questions.get(idx)).getSection();
        } else {
            label = ((QuestionEntity)this.questions.get(idx)).getObjective();
        }
        return label;
    }
    

}
