/*
 * Mutable bean for one bookmark with five string fields. All are null until their setters run, and
 * nothing here checks or parses them.
 */
package com.galridex.reader.entities;

/** A bookmark in an eBook: the page (document) it marks, its segments, its text and when it was made. */
public class BookmarkEntity {

    private String id;
    private String courseId;
    private String itemTitle;
    /**
     * Stored as given, so a note may be null or empty and readers must allow for both.
     */
    private String notes;
    /**
     * A raw string; ordering bookmarks by it compares text, not time.
     */
    private String createdDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}
