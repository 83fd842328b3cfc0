/*
 * Serializable, so Java serialization can write it. Fields are set only by the two constructors
 * and read through getters.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One report of a quiz on its analytics page: its title (a live report's holds "Live"), the
 * report's JSON, whether it is the report shown right after submitting, and the message shown then.
 */
public class AssessmentReportEntity implements Serializable {

    /**
     * These defaults mean the no-argument constructor yields an empty title, the empty JSON object
     * "{}" and no message, so no getter returns null on that path.
     */
    private String reportTitle = "";
    private String reportData = "{}";
    private boolean instantReport;
    private String postSubmitMessage = "";

    public AssessmentReportEntity() {
    }

    public AssessmentReportEntity(String reportTitle, String reportData, boolean instantReport, String postSubmitMessage) {
        // Unlike the message, title and data are stored as given, so passing null here makes their
        // getters return null.
        this.reportTitle = reportTitle;
        this.reportData = reportData;
        this.instantReport = instantReport;
        this.postSubmitMessage = postSubmitMessage == null ? "" : postSubmitMessage;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public String getReportData() {
        return reportData;
    }

    public boolean isInstantReport() {
        return instantReport;
    }

    public String getPostSubmitMessage() {
        return postSubmitMessage;
    }
}
