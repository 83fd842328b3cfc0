/*
 * Holds one goal's tallies for a quiz attempt as plain ints, each set on its own. Nothing ties
 * them together: correct plus incorrect plus skipped is not checked against totalQuestions, and
 * marksObtained is not checked against totalMarks.
 */
package com.galridex.reader.entities;

/** One topic (goal) of a quiz attempt on the analytics page: its questions and marks. */
public class AssessmentGoalsEntity {

    private String goalTitle;
    /**
     * Counts default to 0. For example, 6 correct, 2 incorrect and 2 skipped add up to a
     * totalQuestions of 10 only if the producer sets it that way.
     */
    private int correctQuestions;
    private int incorrectQuestions;
    private int skipped;
    /**
     * Marks are ints, so fractional marks cannot be held here; marksObtained can still be any int,
     * including a negative one.
     */
    private int totalMarks;
    private int totalQuestions;
    private int marksObtained;

    public String getGoalTitle() {
        return goalTitle;
    }

    public void setGoalTitle(String goalTitle) {
        this.goalTitle = goalTitle;
    }

    public int getCorrectQuestions() {
        return correctQuestions;
    }

    public void setCorrectQuestions(int correctQuestions) {
        this.correctQuestions = correctQuestions;
    }

    public int getIncorrectQuestions() {
        return incorrectQuestions;
    }

    public void setIncorrectQuestions(int incorrectQuestions) {
        this.incorrectQuestions = incorrectQuestions;
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    public int getTotalMarks() {
        return totalMarks;
    }

    public void setTotalMarks(int totalMarks) {
        this.totalMarks = totalMarks;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public int getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(int marksObtained) {
        this.marksObtained = marksObtained;
    }
}
