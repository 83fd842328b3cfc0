/*
 * Pairs a question id, fixed in the constructor, with a status string. The status starts as
 * "not_visited" and changes only through its setter.
 */
package com.galridex.reader.entities;

/**
 * A question's place in the quiz player's question summary: its id and status ("not_visited",
 * "skipped", "answered", "markReview" or "answeredMarkReview").
 */
public class ReviseQuestionsEntity {
    private final String questionId;
    private String questionStatus = "not_visited";

    public ReviseQuestionsEntity(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getQuestionStatus() {
        return questionStatus;
    }

    /**
     * Accepts any string, null included; nothing here limits it to the known statuses.
     */
    public void setQuestionStatus(String questionStatus) {
        this.questionStatus = questionStatus;
    }
}
