/*
 * The constructor sets every field once. Four fields are final and have only getters, while
 * assessmentId and assessmentTitle are public and can be changed directly as well as read through
 * getters.
 */
package com.galridex.reader.entities;

/**
 * A quiz the user has taken, as a list of recent scores shows it: its marks, its total marks (null
 * when unknown: three marks a question) and its type ("live" or not).
 */
public class AssessmentRecentEntity {

    public String assessmentId;
    public String assessmentTitle;
    private final String assessmentType;
    private final int totalQuestions;
    /**
     * A primitive double, so half marks such as 7.5 and negative totals fit.
     */
    private final double marksObtained;
    /**
     * Boxed so that it can be null. A caller that unboxes it into a double gets a
     * NullPointerException when it is null, so check for null first.
     */
    private final Double assessmentTotalMarks;

    public AssessmentRecentEntity(String assessmentId, String assessmentTitle, String assessmentType, int totalQuestions,
                                  double marksObtained, Double assessmentTotalMarks) {
        this.assessmentId = assessmentId;
        this.assessmentTitle = assessmentTitle;
        this.assessmentType = assessmentType;
        this.totalQuestions = totalQuestions;
        this.marksObtained = marksObtained;
        this.assessmentTotalMarks = assessmentTotalMarks;
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public String getAssessmentTitle() {
        return assessmentTitle;
    }

    public String getAssessmentType() {
        return assessmentType;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public double getMarksObtained() {
        return marksObtained;
    }

    public Double getAssessmentTotalMarks() {
        return assessmentTotalMarks;
    }
}
