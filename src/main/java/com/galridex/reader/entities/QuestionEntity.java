/*
 * Mutable record for one question: a public options list plus private fields with one-line
 * accessors. The options list and the content and solutionText maps are created empty and have
 * getters but no setters, so callers fill them in place. An unset question reads as type "mcq"
 * with empty section and objective. The answer and marking fields are strings left null until set.
 */
package com.galridex.reader.entities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One question of a loaded quiz (AssessmentLoadTask fills it from the assessment): its text,
 * options and solution per language key, its type ("mcq", "multiple", "numerical" or
 * "subjective"), section and objective, marks, penalty and correct answer (option ids as a JSON
 * array, or the value of a numerical question), bookmark state, and, in review, the user's answer.
 */
public class QuestionEntity {
    /**
     * Public and also returned by getOptions, so both routes reach the same list, and an addition
     * through either shows in the other.
     */
    public ArrayList<OptionsEntity> options = new ArrayList<>();
    private String questionId;
    /**
     * groupId and groupQuestion are set independently; nothing ties a non-null groupId to
     * groupQuestion being true.
     */
    private String groupId;
    private boolean groupQuestion;
    /**
     * The default means a question whose type is never set reads as "mcq" rather than null.
     */
    private String questionType = "mcq";
    /**
     * Empty rather than null while unset, so comparing these values between neighbouring questions
     * needs no null check unless a setter was given null.
     */
    private String section = "";
    private String objective = "";
    /**
     * These flags are stored, not computed, so whoever fills a section must set them. In a
     * three-question section the first question gets firstQuestionOfSection and the third gets
     * lastQuestionOfSection; a one-question section needs both.
     */
    private boolean firstQuestionOfSection;
    private boolean lastQuestionOfSection;
    private boolean multiLangual;
    private boolean showInstantSolution;
    /**
     * Keyed by language key. getContent and getSolutionText return the live maps, so a put made
     * through them changes this question.
     */
    private HashMap<String, String> content = new HashMap<>();
    private HashMap<String, String> solutionText = new HashMap<>();
    /**
     * Kept as text. Comparing it with userAnswer by string equality matches only if both were
     * written in the same form, for example the same id order and spacing.
     */
    private String correctOption;
    private String userAnswer;
    /**
     * Mark, penalty and partial mark are strings, so arithmetic needs parsing. Double.parseDouble
     * throws on null or non-numeric text.
     */
    private String mark;
    private String penalty;
    private String partialMark;
    /**
     * bookmarkSaved and bookmark are separate flags and can differ; bookMarkId stays null until
     * set.
     */
    private boolean bookmarkSaved;
    private boolean bookmark;
    private String bookMarkId;
    private String videoSolutionDetail;
    private String solutionRemark;
    /**
     * 0 until set.
     */
    private int reviseListColor;

    public ArrayList<OptionsEntity> getOptions() { return options; }
    public String getQuestionId() { return questionId; }
    public void setQuestionId(String questionId) { this.questionId = questionId; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public boolean isGroupQuestion() { return groupQuestion; }
    public void setGroupQuestion(boolean groupQuestion) { this.groupQuestion = groupQuestion; }
    public String getQuestionType() { return questionType; }
    public void setQuestionType(String questionType) { this.questionType = questionType; }
    public String getSection() { return section; }
    public void setSection(String section) { this.section = section; }
    public String getObjective() { return objective; }
    public void setObjective(String objective) { this.objective = objective; }
    public boolean isFirstQuestionOfSection() { return firstQuestionOfSection; }
    public void setFirstQuestionOfSection(boolean first) { this.firstQuestionOfSection = first; }
    public boolean isLastQuestionOfSection() { return lastQuestionOfSection; }
    public void setLastQuestionOfSection(boolean last) { this.lastQuestionOfSection = last; }
    public boolean isMultiLangual() { return multiLangual; }
    public void setMultiLangual(boolean multiLangual) { this.multiLangual = multiLangual; }
    public boolean isShowInstantSolution() { return showInstantSolution; }
    public void setShowInstantSolution(boolean show) { this.showInstantSolution = show; }
    public HashMap<String, String> getContent() { return content; }
    public HashMap<String, String> getSolutionText() { return solutionText; }
    public String getCorrectOption() { return correctOption; }
    public void setCorrectOption(String correctOption) { this.correctOption = correctOption; }
    public String getUserAnswer() { return userAnswer; }
    public void setUserAnswer(String userAnswer) { this.userAnswer = userAnswer; }
    public String getMark() { return mark; }
    public void setMark(String mark) { this.mark = mark; }
    public String getPenalty() { return penalty; }
    public void setPenalty(String penalty) { this.penalty = penalty; }
    public String getPartialMark() { return partialMark; }
    public void setPartialMark(String partialMark) { this.partialMark = partialMark; }
    public boolean isBookmarkSaved() { return bookmarkSaved; }
    public void setBookmarkSaved(boolean bookmarkSaved) { this.bookmarkSaved = bookmarkSaved; }
    public boolean isBookmark() { return bookmark; }
    public void setBookmark(boolean bookmark) { this.bookmark = bookmark; }
    public String getBookMarkId() { return bookMarkId; }
    public void setBookMarkId(String bookMarkId) { this.bookMarkId = bookMarkId; }
    public String getVideoSolutionDetail() { return videoSolutionDetail; }
    public void setVideoSolutionDetail(String videoSolutionDetail) { this.videoSolutionDetail = videoSolutionDetail; }
    public String getSolutionRemark() { return solutionRemark; }
    public void setSolutionRemark(String solutionRemark) { this.solutionRemark = solutionRemark; }
    public int getReviseListColor() { return reviseListColor; }
    public void setReviseListColor(int reviseListColor) { this.reviseListColor = reviseListColor; }
}
