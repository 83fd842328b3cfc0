/*
 * Mutable bean for one reader annotation. A producer fills it through setters and a list or editor
 * reads it back through getters; every field is null or false until set.
 */
package com.galridex.reader.entities;

/** A highlight or a note in an eBook: the page (section) it is on, its text and when it was made. */
public class AnnotationEntity {

    private String id;
    private String color;
    /**
     * Kept as a raw string, not a parsed date, so ordering annotations by it compares text rather
     * than time.
     */
    private String createdDate;
    private String sectionId;
    /**
     * Opaque text; nothing here parses or checks it, so its format is whatever the producer
     * writes.
     */
    private String segments;
    private String selectedText;
    /**
     * Defaults to false, so an annotation built without setIsNote counts as a plain highlight.
     */
    private boolean isNote;
    /**
     * Like every string here it stays null until set, so readers must handle null.
     */
    private String postText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getSegments() {
        return segments;
    }

    public void setSegments(String segments) {
        this.segments = segments;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public boolean isNote() {
        return isNote;
    }

    public void setIsNote(boolean isNote) {
        this.isNote = isNote;
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }
}
