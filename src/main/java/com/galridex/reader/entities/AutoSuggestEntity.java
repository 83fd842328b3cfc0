/*
 * Pairs an id with a display name. toString returns the name, so any widget that renders items
 * through toString shows it.
 */
package com.galridex.reader.entities;

/** A suggested item (a course or package) while the user types its name; it shows as its name. */
public class AutoSuggestEntity {

    private String id;
    private String fname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    @Override
    public String toString() {
        return fname;
    }
}
