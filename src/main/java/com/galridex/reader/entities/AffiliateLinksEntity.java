/*
 * Plain mutable holder for one affiliate entry: four string fields with paired getters and
 * setters. There is no validation and no default, so every field stays null until its setter runs.
 */
package com.galridex.reader.entities;

/** An affiliate link or code of the user: the course(s) it is for, its cover and what to share. */
public class AffiliateLinksEntity {

    /**
     * Stored exactly as given; nothing here checks its form or that it is non-empty.
     */
    private String link;
    private String courseId;
    private String thumbnailUrl;
    private String title;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
